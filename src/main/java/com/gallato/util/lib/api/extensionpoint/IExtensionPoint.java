/*
 * Something identified by a name string, returned by getName.
 */
package com.gallato.util.lib.api.extensionpoint;

public interface IExtensionPoint {
	String getName();
}
