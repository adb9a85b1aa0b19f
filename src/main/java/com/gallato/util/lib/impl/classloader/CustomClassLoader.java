/*
 * URLClassLoader that adds a reflection permission to each code source's base permissions and lets
 * callers append jars after construction.
 */
package com.gallato.util.lib.impl.classloader;

import java.lang.reflect.ReflectPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;

/**
 * URLClassLoader with possible security policies assigned
 */
public class CustomClassLoader extends URLClassLoader {
	public CustomClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	protected PermissionCollection getPermissions(CodeSource codesource) {
		PermissionCollection perms = super.getPermissions(codesource);
		perms.add(new ReflectPermission("*", "read,write"));
		return perms;
	}

	/**
	 * Widened from protected to public so a manager can append jars to an existing loader.
	 */
	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
	
}
