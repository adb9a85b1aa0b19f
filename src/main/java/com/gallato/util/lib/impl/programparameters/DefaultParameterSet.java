/*
 * Holds program parameters as a map from lowercased keys to raw string values. The map is filled
 * by reading "key:value" lines from one or more URIs in order, so later sources override earlier
 * ones. Right after the first source is read, host and filebase defaults are derived from its
 * location unless that source already set them. filebase then serves as the base for relative
 * names in makeProperURL, getParameterURL and getParameterURI. Typed getters look a value up by
 * its lowercased key, trim it and parse it, falling back to a default on empty or unparsable text.
 */
package com.gallato.util.lib.impl.programparameters;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.image.Color;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DefaultParameterSet implements IParameterSet {

    private final static Logger logger = Logger.getLogger(DefaultParameterSet.class);
    
    /**
     * Every write and lookup in this class lowercases the key with Locale.ENGLISH, so keys are
     * case-insensitive, while values are stored untrimmed. The map stays null until the first read
     * or setParameter, and resetParameters sets it back to null.
     */
    protected HashMap<String, String> keyvals = null;
	/**
	 * Set to true once a source has been read to its end without an I/O error; a later failed read
	 * does not clear it, only setIsReady does.
	 */
	private boolean ready = false;
    /**
     * Connect and read timeout in milliseconds; only a value above zero is applied, so -1 or 0
     * leaves the connection's own defaults in place.
     */
    private int timeout;
	/**
	 * Sources in reading order, replayed by reload.
	 */
	private List<URI> urls;
	
	/**
	 * Reads the file before deriving defaults, so a host or filebase written in the file takes
	 * precedence over the values computed from the URI.
	 */
	public DefaultParameterSet(URI uri, int timeout) throws TimeOutException {
        this.timeout = timeout;
		readParametersFromFile(uri);
        setupDefaultParameters(uri);
		urls = new ArrayList<URI>();
		urls.add(uri);
	}
	
	/**
	 * With an empty list nothing is read, keyvals stays null and ready stays false. Otherwise
	 * defaults come from the first URI only, right after it is read, and each later file can still
	 * override any key, including the derived host and filebase. The caller's list is stored by
	 * reference.
	 */
	public DefaultParameterSet(List<URI> uris, int timeout) throws TimeOutException {
		this.timeout = timeout;
		if (uris.size() == 0) {
			urls = new ArrayList<URI>();
			return;
		}
		final URI uri = uris.get(0);
		readParametersFromFile(uri);
        setupDefaultParameters(uri);
		for (int i = 1; i < uris.size(); ++i)
			readParametersFromFile(uris.get(i));
		urls = uris;
	}
	
	@Override
	public void reload() throws TimeOutException {
		for (int i = 0; i < urls.size(); ++i)
			readParametersFromFile(urls.get(i));
	}
	
    /**A method for reading parameters from file
     * @param uri A valid URI to a text file containing parameters
     * 
     * The parameters in the file should be written in the following form:
     * <pre>	
     * <b>infoLng:</b> en 
     * ...
     * </pre>
     * A key starting with '-' removes that parameter instead.
     * @throws TimeOutException if the connection times out
     * 
     */
	@Override
	public void readParametersFromFile(URI uri) throws TimeOutException {
        logger.debug("Reading parameters from " + uri);
        // Creates the map lazily, so a read after resetParameters starts from an empty set.
        if (keyvals == null)
            keyvals = new HashMap<String, String>();

        BufferedReader in = null;
        int nlines = 0;
        int nsucc = 0;
        try {
            logger.trace("Opening the stream");
            URL url = uri.toURL();
            final URLConnection connection = url.openConnection();
            //Do not use the cache
            connection.setUseCaches(false);
            //Set a timeout (in ms) defined by the user
            if (timeout > 0) {
                // Both limits get the same value, so a connection may wait up to timeout to
                // connect and again up to timeout on each blocking read.
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }
            //Set a working charset
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    "ISO-8859-15"));
            logger.trace("Stream opened");
            nlines = 0;
            nsucc = 0;
            // nlines counts every line read, and nsucc counts stored entries minus removals of
            // existing keys. nsucc is only used in the log and can go negative when a file removes
            // keys set by earlier files.
            for (String line; (line = in.readLine()) != null; ++nlines) {
                logger.trace("Read line=(" + line + ")");
                //The parameter key and value are split on the first occurrence of ':'
                final String[] keyval = line.split(":", 2);
                //Lines without ':' are skipped
                if (keyval.length == 2) {
                    //Removal of parameters is done via '-'
                    if (keyval[0].startsWith("-")) {
                        // The line "-infoLng:" drops key "infolng"; anything after the ':' is
                        // ignored.
                        String key = keyval[0].substring(1);
                        String res = keyvals.remove(key.toLowerCase(Locale.ENGLISH));
                        if (res != null)
                            nsucc--;

                    } else {
                        // The key is lowercased but not trimmed, and the value keeps its spaces.
                        // So "infoLng: en" stores " en" under "infolng", and "a:b:c" stores "b:c"
                        // under "a". An empty value such as "key:" is stored as "" and counts as
                        // unset for isParameter.
                        keyvals.put(keyval[0].toLowerCase(Locale.ENGLISH), keyval[1]);
                        nsucc++;
                    }
                }
            }
            ready = true;
        } catch (SocketTimeoutException toe) {
            // Only a socket timeout reaches the caller. Any other I/O error, such as a missing
            // file, is logged and ends the read, and the entries already read stay in the map.
            throw new TimeOutException(uri);
        } catch (IOException e) {
            logger.error("Cannot read parameter file " + e.getMessage());
        } finally {
            logger.debug("Succesfully read " + nlines + " - " + nsucc + " parameters");
            try{
            in.close();
            } catch (Exception e) {
            	//Ignored, also when the stream was never opened
            }
        }
    }
    /** 
     * A helper to auto-insert default parameters into the parameter structure.
     * For <code>http:</code> and <code>https:</code> URIs the host and filebase
     * parameters are set, for <code>file:</code> URIs only filebase.
     * Parameters that are already set are kept.
     * 
     * @param fileURI a valid URI
     */
    @Override
	public void setupDefaultParameters(URI fileURI) {
        //Check for HTTP or HTTPS
        if ("http".equals(fileURI.getScheme()) || "https".equals(fileURI.getScheme())) {
            URL fileurl;
            try {
                fileurl = fileURI.toURL();
            } catch(MalformedURLException mue){
                logger.error("Error parsing the URI", mue);
                return;
            }
            if (!isParameter("host")) {
                //Add the host parameter manually, enabling to reuse other parameters
                if (fileurl.getProtocol().startsWith("file")) {
                    setParameter("host", fileurl.getProtocol() + ":" + fileurl.getHost());
                } else {
                    setParameter("host", fileurl.getProtocol() + "://" + fileurl.getHost());
                }
            }
            if (!isParameter("filebase")) {
                String parentfile = getParentFile(fileurl);
                if (fileurl.getProtocol().startsWith("file")) {
                    setParameter("filebase", fileurl.getProtocol() + ":" + fileurl.getHost() + parentfile);
                } else {
                    setParameter("filebase", fileurl.getProtocol() + "://" + fileurl.getHost() + parentfile);
                }
            }
        } else if ("file".equals(fileURI.getScheme())) {
        	URL fileurl;
            try {
                fileurl = fileURI.toURL();
            } catch(MalformedURLException mue){
                logger.error("Error parsing the URI", mue);
                return;
            }
        	if (!isParameter("filebase")) {
                //The filebase, which is used as *base* when finding all other resources
                String parentfile = getParentFile(fileurl);
                // For file:/home/u/p.txt the host is empty, which gives filebase "file:/home/u".
                setParameter("filebase", fileurl.getProtocol() + ":" + fileurl.getHost() + parentfile);
            }
        }
    }

    /**
     * Returns the path without its last segment. "/a/b/c.txt" splits into "", "a", "b", "c.txt";
     * the result starts from the empty first piece and appends "/a" and "/b", giving "/a/b". A
     * one-segment path such as "/c.txt" gives "".
     */
    private String getParentFile(URL url) {
        String[] strs = url.getPath().split("/");
        String filebase = "";
        if (strs.length > 1) {
            filebase = strs[0];
        }
        for (int i = 1; i < strs.length - 1; ++i) {
            filebase += "/" + strs[i];
        }
        return filebase;
    }

    /**
     * Does the same parent-path computation as getParentFile and returns it as a URL with protocol
     * and host put back, or null if that text does not form a URL.
     */
    public URL getURLPath(URL url) {
        String[] strs = url.getPath().split("/");
        String filebase = "";
        if (strs.length > 1) {
            filebase = strs[0];
        }
        for (int i = 1; i < strs.length - 1; ++i) {
            filebase += "/" + strs[i];
        }
        try {
            if (url.getProtocol().startsWith("file")) {
                return new URL(url.getProtocol() + ":" + url.getHost() + filebase);
            } else {
                return new URL(url.getProtocol() + "://" + url.getHost() + filebase);
            }
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Keeps every path segment but the last and appends file. Path "/a/b.txt" with file "c.txt"
     * gives "/a/c.txt" on the same protocol and host; the method returns null if the result does
     * not form a URL.
     */
    public URL updateURLFileName(URL url, String file) {
        String[] strs = url.getPath().split("/");
        String filebase = null;
        if (strs.length == 0) {
            filebase = "" + file;
        } else {
            filebase = strs[0];

            for (int i = 1; i < strs.length - 1; ++i) {
                filebase += "/" + strs[i];
            }
            filebase += "/" + file;
        }
        try {
            if (url.getProtocol().startsWith("file")) {
                return new URL(url.getProtocol() + ":" + url.getHost() + filebase);
            } else {
                return new URL(url.getProtocol() + "://" + url.getHost() + filebase);
            }
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Returns the previous value for the lowercased key, or null if there was none.
     */
    @Override
	public String setParameter(String key, String val) {
        if (keyvals == null)
            keyvals = new HashMap<String, String>();
        logger.debug("Set parameter (key,value)=(" + key + "," + val + ")");
        return keyvals.put(key.toLowerCase(Locale.ENGLISH), val);
    }

    /**
     * True only for a non-blank value, so a key stored as "" or "  " counts as unset. This is what
     * lets setupDefaultParameters fill in host and filebase over blank file entries.
     */
    @Override
	public boolean isParameter(String key) {
        String val = keyvals == null ? null : keyvals.get(key.toLowerCase(Locale.ENGLISH));
        return val != null && val.trim().length() > 0;
    }

    @Override
	public String getParameter(String key) {
        return keyvals == null ? null : keyvals.get(key.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Falls back to defalt only for a missing or empty value. A value made of spaces is returned
     * as is, unlike isParameter, which treats it as unset.
     */
    @Override
	public String getParameter(String key, String defalt) {
        String res = keyvals == null ? null : keyvals.get(key.toLowerCase(Locale.ENGLISH));
        return res != null && res.length() != 0 ? res : defalt;
    }

    /**
     * Iterates the map's own key set, so keys come back lowercased.
     */
    @Override
	public Iterator<String> getParameters() {
        return keyvals.keySet().iterator();
    }

    /**
     * A value not in standard UUID form is packed instead: each of its first four characters
     * becomes one base-256 digit of the most significant half. "ab" gives most = 97*256 + 98 =
     * 24930, which is the UUID 00000000-0000-6162-0000-000000000000.
     */
    @Override
	public UUID getParameterUUID(String key) {
        String s = keyvals.get(key.toLowerCase(Locale.ENGLISH)).trim();
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ex) {
            long most = 0, least = 0;
            int i = 0;
            for (; i < s.length() && i < 4; i++) {
                most = most * 256 + s.charAt(i);
            }
            for (; i < s.length() && i < 4; i++) {
                least = least * 256 + s.charAt(i);
            }
            UUID uuid = new UUID(most, least);
            logger.warn("Key: " + key + " is not a valid UUID, trying to recover");
            logger.warn("  value " + s + " becomes UUID=" + uuid.toString());
            return uuid;
        }
    }

    @Override
	public URL makeProperURL(String str) {
        if (!str.startsWith("http://") && !str.startsWith("https://") && !str.startsWith("file://") && isParameter("filebase")) {
            str = getParameter("filebase") + "/" + str;
        }
        return nameToUrl(str);
    }

    @Override
	public URL getParameterURL(String key) {
        String s = keyvals.get(key.toLowerCase(Locale.ENGLISH)).trim();
        return makeProperURL(s);
    }

    @Override
	public float getParameterFloat(String key) {
        return getParameterFloat(key, 0);
    }

    /**
     * A missing or empty value gives defVal silently. A value of only spaces trims to "" and fails
     * to parse, so it gives defVal with an error logged. The double, int and long variants follow
     * the same steps.
     */
    @Override
	public float getParameterFloat(String key, float defVal) {
        String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
        if (val == null || val.length() == 0) {
            return defVal;
        }
        try {
            return Float.parseFloat(val.trim());
        } catch (NumberFormatException x) {
            logger.error("Cannot parse float parameter " + key + " - " + x.getMessage());
            return defVal;
        }
    }

    @Override
	public double getParameterDouble(String key) {
        return getParameterDouble(key, 0);
    }

    @Override
	public double getParameterDouble(String key, double defVal) {
        String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
        if (val == null || val.length() == 0) {
            return defVal;
        }
        try {
            return Double.parseDouble(val.trim());
        } catch (NumberFormatException x) {
            logger.error("Cannot parse double parameter " + key + " - " + x.getMessage());
            return defVal;
        }
    }

    @Override
	public int getParameterInt(String key) {
        return getParameterInt(key, 0);
    }

    @Override
	public int getParameterInt(String key, int defVal) {
        String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
        if (val == null || val.length() == 0) {
            return defVal;
        }
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException x) {
            logger.error("Cannot parse integer parameter " + key + " - " + x.getMessage());
            return defVal;
        }
    }

    @Override
	public long getParameterLong(String key) {
        return getParameterLong(key, 0);
    }

    @Override
	public long getParameterLong(String key, long defVal) {
        String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
        if (val == null || val.length() == 0) {
            return defVal;
        }
        try {
            return Long.parseLong(val.trim());
        } catch (NumberFormatException x) {
            logger.error("Cannot parse integer parameter " + key + " - " + x.getMessage());
            return defVal;
        }
    }

    @Override
	public boolean getParameterBoolean(String key) {
        return getParameterBoolean(key, false);
    }

    /**
     * The value is read as an integer, and any non-zero number means true. Text such as "true" is
     * not a number, so it logs an error and returns defVal.
     */
    @Override
	public boolean getParameterBoolean(String key, boolean defVal) {
        String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
        if (val == null || val.length() == 0) {
            return defVal;
        }
        try {
            return Integer.parseInt(val.trim()) != 0;
        } catch (NumberFormatException x) {
            logger.error("Cannot parse boolean parameter " + key + " - " + x.getMessage());
            return defVal;
        }
    }

    /**
     * Uses the first declared constant as the default, so the enum must declare at least one
     * constant.
     */
    @Override
	public <T extends Enum<T>> T getParameterEnum(Class<T> cls, String key) {
        T[] consts = cls.getEnumConstants();
        return getParameterEnum(cls, key, consts[0]);
    }

    @Override
	public <T extends Enum<T>> T getParameterEnum(Class<T> cls, String key, T defVal) {
        String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
        if (val == null || val.length() == 0) {
            return defVal;
        }
        try {
            // Trimmed but case-sensitive, so the value must equal the constant name exactly.
            return Enum.valueOf(cls, val.trim());
        } catch (IllegalArgumentException x) {
            logger.error("Cannot parse enum parameter " + key + " - " + x.getMessage());
            return defVal;
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns milliseconds since the epoch. -1 marks both
     * a missing key and text that does not parse.
     */
    @Override
	public long getParameterDateLong(String key) {
        if (keyvals.containsKey(key.toLowerCase(Locale.ENGLISH))) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dateFormat.parse(keyvals.get(key.toLowerCase(Locale.ENGLISH))).getTime();
            } catch (ParseException x) {
                logger.error("Cannot parse date parameter " + key + " - " + x.getMessage());
                return -1;
            }
        }
        return -1;
    }

    /**
     * A blank or missing value gives deflt, but a value that is present and fails to parse still
     * gives -1 rather than deflt.
     */
    @Override
	public long getParameterDateLong(String key, long deflt) {
        return isParameter(key) ? getParameterDateLong(key) : deflt;
    }

    /**
     * A value of "-" means no URI and gives null. Text without ':' is relative and is resolved
     * against filebase through getParameterURL; other text is parsed as a URI. A missing key or
     * any failure gives null.
     */
    @Override
	public URI getParameterURI(String key) {
        if (keyvals.containsKey(key.toLowerCase(Locale.ENGLISH))) {
            String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
            try {
                val = val.trim();
                if ("-".equals(val)) {
                    return null;
                } else if (val.indexOf(':') < 0) { //relative
                    return getParameterURL(key).toURI();
                } else if (val.startsWith("file:/")) { //exact path, no parameters
                    // The "file:" prefix is cut off and the rest is taken as a File path.
                    return new File(val.substring("file:".length())).toURI();
                } else { //absolute with parameters
                    return new URI(val);
                }
            } catch (Exception x) {
                logger.error("Cannot parse uri parameter " + key + " - " + x.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * A missing or empty value logs an error and falls back to Color.BLACK; other text goes to the
     * Color constructor untrimmed.
     */
    @Override
	public IColor getParameterColor(String key) {
        String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
        if (val == null || val.length() == 0) {
            logger.error("Cannot parse color parameter " + key + " - empty string");
            return Color.BLACK;
        }
        return new Color(val);
    }

    /**
     * Drops the whole map, while the URI list and the ready flag are left as they are.
     * getParameter returns null until setParameter or readParametersFromFile recreates the map.
     */
    @Override
	public void resetParameters() {
        keyvals = null;
    }

	public URL nameToUrl(String name) {
        if (name == null) {
            return null;
        }
        try {
            if (name.startsWith("http://") || name.startsWith("file://")) {
                return new URL(name);
            }
            File f = new File(name);
            if (f.exists()) {
                return f.toURI().toURL();
            }
            //try to catch a malformed url
            return new URL(name);
        } catch (MalformedURLException mue) {
            logger.error("Parameter URL invalid : " + name + "\nFile most likely not found\n" + mue.getMessage());
            return null;
        }
    }

    /**
     * Copies every entry of par into this set through setParameter, overwriting equal keys. par
     * must be a DefaultParameterSet, because its map is read directly.
     */
    @Override
	public void add(IParameterSet par) {
		for (Map.Entry<String, String> e: ((DefaultParameterSet) par).keyvals.entrySet()) {
            setParameter(e.getKey(), e.getValue());
		}
    }
	
    /**
     * Returns the held list itself, so changes made to it alter what reload reads.
     */
    @Override
	public List<URI> getURIs() {
		return urls;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void setIsReady(boolean ready) {
		this.ready = ready;
	}
}
