/*
 * Maps jar and group names to cached files under a local temporary folder, downloads any missing
 * file from a remote host, and appends each resolved jar to one shared class loader. initialize
 * sets the folders and URLs, and the public add methods fall back to defaults when it has not run.
 * A group is a properties file of jar names with expected sizes, and each entry goes through the
 * jar path.
 */
package com.gallato.util.lib.impl.classloader;

import com.gallato.util.lib.api.FileUtils;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.classloader.ClassLoaderException;
import com.gallato.util.lib.api.classloader.IClassLoaderManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

/**
 * Default, self-contained class loader manager for all use cases
 */
public class DefaultClassLoaderManager implements IClassLoaderManager {
	private static final Logger LOGGER = Logger.getLogger(DefaultClassLoaderManager.class); /* logger */
	private String classPathURL = null; /* URL of hosted binaries in classpath */
	private String groupsURL = null; /* URL of hosted group files */
	private String classPathRootFolder = null; /* root of the temporary classpath */
	private String groupRootFolder = null; /* root of the temporary groups */
	/**
	 * Parent is the context class loader of the thread that constructs the manager; getClassLoader
	 * returns this same instance, which grows as jars are added.
	 */
	private CustomClassLoader classLoader = new CustomClassLoader(new URL[0], Thread.currentThread().getContextClassLoader()); /* created class loader */
	
	@Override public void initialize(String retrieveAddress, File temporaryFolder) {
		/* check if not provided -> use defaults */
		if (retrieveAddress == null) retrieveAddress = "https://classpath-host.example";
		String temporaryFolderPath;
		if (temporaryFolder == null) temporaryFolderPath = System.getProperty("java.io.tmpdir"); else temporaryFolderPath = temporaryFolder.getAbsolutePath();
		/* initialize the path of the local classpath folders and groups folders */
		classPathRootFolder = temporaryFolderPath + File.separatorChar + "classpath" + File.separatorChar;
		groupRootFolder = temporaryFolderPath + File.separatorChar + "groups" + File.separatorChar;
		/* create the local folders if missing */
		File f = new File(classPathRootFolder);
		// mkdir creates only the last level, so the temporary folder itself must already exist.
		if (!f.exists()) f.mkdir();
		f = new File(groupRootFolder);
		if (!f.exists()) f.mkdir();
		/* initialize the remote classpath and groups URLs */
		classPathURL = retrieveAddress + "/resources/classpath/";
		groupsURL = retrieveAddress + "/resources/groups/";
	}
	
	@Override public void addFile(String name, long size) throws ClassLoaderException {
		// classPathURL doubles as the initialized flag, so values from an earlier initialize call
		// are kept.
		initialize();
		LOGGER.debug("Loading the jar " + name);
		// One retry: for size 1000 and a cached core.jar of 900 bytes, the file is deleted and the
		// call repeats with zero tries left, which downloads it afresh.
		addFile(name, size, 1);
	}
	
	private void initialize() {
		if (classPathURL == null) initialize(null, null);
	}

	private void addFile(String name, long size, int triesLeft) throws ClassLoaderException {
		try {
			File f = new File(classPathRootFolder + name + ".jar");
			/* 1. check if the files exists */
			if (!f.exists()) {
				LOGGER.debug("Downloading file " + f);
				FileUtils.copyURLToFile(new URL(classPathURL + name + ".jar"), f.getAbsolutePath());
			} else {
				LOGGER.debug("The file " + f + " exists");
				// The "checksum" is the file length, and it is compared only for a file already
				// cached, not for one just downloaded.
				if (f.length() != size) {
					if (triesLeft > 0) {
						LOGGER.error("Wrong checksum " + f.length() + " for the file " + f.getAbsolutePath() + " (" + size + " expected)");
						if (f.delete()) {
							addFile(name, size, triesLeft - 1);
							return;
						} else LOGGER.error("The file " + f.getAbsolutePath() + " can not be deleted and the checksum is wrong.");
					}
					// Reached when no retry is left or the stale file cannot be deleted.
					throw new IOException("Wrong checksum " + f.length() + " for the file " + f.getAbsolutePath() + " (" + size + " expected)");
				}
			}
			/* 2. Add to the classpath. */
			classLoader.addURL(f.toURL());
		} catch (SecurityException e) {
			// Every caught failure, Errors included, leaves as a ClassLoaderException, and the jar
			// is then not added.
			throw new ClassLoaderException(e);
		} catch (IllegalArgumentException e) {
			throw new ClassLoaderException(e);
		} catch (MalformedURLException e) {
			throw new ClassLoaderException(e);
		} catch (IOException e) {
			throw new ClassLoaderException(e);
		} catch (Error e) {
			throw new ClassLoaderException(e);
		}
	}
	
	@Override public void addGroup(String name, long size) throws ClassLoaderException {
		initialize();
		LOGGER.debug("Loading the group of jars " + name);
		addGroup(name, size, 1);
	}
	
	private void addGroup(String name, long size, int triesLeft) throws ClassLoaderException {
		try {
			File f = new File(groupRootFolder + name + ".group");
			/* 1. check if the files exists */
			if (!f.exists()) {
				LOGGER.debug("Downloading group " + f);
				FileUtils.copyURLToFile(new URL(groupsURL + name + ".group"), f.getAbsolutePath());
			} else {
				LOGGER.debug("The group " + f + " exists");
				// Unlike addFile, a mismatch with no retry left or an undeletable file is only
				// logged, and the cached group is still read.
				if (f.length() != size) {
					if (triesLeft > 0) {
						LOGGER.error("Wrong checksum for the file " + f.getAbsolutePath() + " (" + size + " expected)");
						if (f.delete()) {
							addGroup(name, size, triesLeft - 1);
							return;
						} else LOGGER.error("The file " + f.getAbsolutePath() + " can not be deleted and the checksum is wrong.");
					}
				}
			}
			/* 2. Get contents and add. */
			Properties prop = new Properties();
			InputStream ins = new FileInputStream(f);
			try {
				prop.load(ins);
				// Each key is a jar name and its value the expected size; keys come in no defined
				// order, and a non-numeric size raises NumberFormatException unwrapped.
				for(String propertyKey: (Set<String>) (Set) prop.keySet()) addFile(propertyKey, Long.valueOf((String) prop.get(propertyKey)));
			} finally {
				ins.close();
			}
		} catch (MalformedURLException e) {
			throw new ClassLoaderException(e);
		} catch (IOException e) {
			throw new ClassLoaderException(e);
		}
	}
	
	@Override public ClassLoader getClassLoader() {
		return classLoader;
	}
}
