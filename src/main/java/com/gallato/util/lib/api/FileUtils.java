/*
 * Helper that streams a URL's content into a local file path.
 */
package com.gallato.util.lib.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * Downloads the URL into the file, replacing it.
	 */
	public static void copyURLToFile(URL source, String destinationPath) throws IOException {
		// try-with-resources closes the stream even when the copy throws.
		try (InputStream in = source.openStream()) {
			Files.copy(in, Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
