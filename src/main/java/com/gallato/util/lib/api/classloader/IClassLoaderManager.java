/*
 * Set up with a retrieve address and a temporary folder, then given named files and groups with
 * their sizes.
 */
package com.gallato.util.lib.api.classloader;

import java.io.File;

public interface IClassLoaderManager {
	void initialize(String retrieveAddress, File temporaryFolder);

	void addFile(String name, long size) throws ClassLoaderException;

	void addGroup(String name, long size) throws ClassLoaderException;

	ClassLoader getClassLoader();
}
