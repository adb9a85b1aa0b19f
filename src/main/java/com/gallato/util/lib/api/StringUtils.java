package com.gallato.util.lib.api;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public class StringUtils
{
	// Returns s with all the trailing spaces removed
	static public String tailTrim(String s)
	{
		if (s == null || s.isEmpty())
			return s;

		// Get end of string
		int i = s.length();

		// Traverse and
		// compare last character
		while (i > 0 && s.charAt(i - 1) == ' ')
			i--;

		if (i == s.length())
			return s;

		return s.substring(0, i);
	}

	static private final String spacestring = "                                                  ";
	/**
	 * Builds the result from 50-character chunks plus a prefix for the rest. A negative size makes
	 * substring throw.
	 */
	static public String spaces(int size)
	{
		String s = new String();
		while (size >= spacestring.length())
		{
			s += spacestring;
			size -= spacestring.length();
		}
		return spacestring.substring(0, size) + s;
	}

	/**
	 * Never shortens s. It only pads it up to length.
	 */
	static public String rightPad(String s, int length)
	{
		int addcount = length - s.length();
		return addcount > 0 ? s + spaces(addcount) : s;
	}
	
	/**
	 * Returns "" for null or empty input. Null elements appear as "null".
	 */
	static public <T> String merge(Collection<T> values, String sep)
	{
		String s = new String();
		if (values != null && !values.isEmpty())
		{
			boolean first = true;
			for (T val : values)
			{
				if (first)
					first = false;
				else
					s += sep;
				s += val;
			}
		}
		return s;
	}

	static public String merge(String[] values, String sep)
	{
		return merge(Arrays.asList(values), sep);
	}

	public static URI uriFromString(String source) throws URISyntaxException
	{			
		// Removes the "file:" prefix (and, where '/' is not the separator, the slash after it) and
		// passes the rest to File, whose toURI makes the path absolute.
		if (source.startsWith("file:/"))
			return new File(source.substring(File.separatorChar == '/' ? 5 : 6)).toURI();			
		
		return new URI(source);	
	}

	/**
	 * Locale.US fixes '.' as the decimal point. The format keeps up to 8 fraction digits and drops
	 * trailing zeros, so 1.50 prints as "1.5".
	 */
	private static final DecimalFormat double8format = new DecimalFormat("0.########", new DecimalFormatSymbols(Locale.US));

	public static String double8decimals(double x)
	{
		synchronized (double8format)
		{
			return double8format.format(x);
		}
	}
}
