/*
 * Metadata as raw text plus property lookup by name. DefaultMetadata implements it.
 */
package com.gallato.model.lib.api.metadata;

public interface IMetadata {
	String getText();

	Object getProperty(String name);
}
