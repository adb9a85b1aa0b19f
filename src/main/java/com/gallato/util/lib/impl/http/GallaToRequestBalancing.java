/*
 * Sends HTTP GET requests to a rotating list of server base URLs. Each get call starts a new
 * thread that takes servers from nextServer in turn and stops at the first 200 response. The
 * joined body goes to the listener's onSuccess; otherwise onFailure gets the last server, the last
 * response code and the last exception. The synchronized methods share the servers list and
 * serverIndex with nextServer under the instance lock.
 */
package com.gallato.util.lib.impl.http;

import com.gallato.util.lib.api.http.HTTPMethods;
import com.gallato.util.lib.api.http.IHttpRequestBalancing;
import com.gallato.util.lib.api.http.IRequestCompletedListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Current implementation of the balancing system for web services connections. It uses a list of servers and cycles
 * through it.
 */
public class GallaToRequestBalancing implements IHttpRequestBalancing {

	private static final Logger LOG = Logger.getLogger(GallaToRequestBalancing.class.getName());
	/**
	 * The list starts with these two base URLs, and registerServer appends new ones after them.
	 */
	private static final String[] DEFAULT_SERVER_LIST = { "http://primary.example", 
						"http://secondary.example"};
	private static final String EMPTY_STRING = "";
	private static final String PATH_SEPARATOR = "/";
	private final List<String> servers = new ArrayList<String>();
	private static final String __NOT_INCLUDING_PATH_SEPARATOR = "%1$s/%2$s";
	private static final String __INCLUDING_PATH_SEPARATOR = "%1$s%2$s";
	private static final String ACCEPT_REQUEST_HEADER = "Accept";
	private static final String ANY_CONTENT = "*/*";
	
	private int serverIndex;

	public GallaToRequestBalancing() {

		servers.addAll(Arrays.asList(DEFAULT_SERVER_LIST));
		serverIndex = 0;
	}

	/**
	 * Gets the next server
	 * 
	 * @return the server to use now
	 */
	public synchronized String nextServer() {

		// Example with three servers and index 2: servers.get(2) is returned and the index wraps
		// to (2 + 1) % 3 = 0.
		final int current = serverIndex;

		//One more for the next connection
		serverIndex = (serverIndex + 1) % servers.size();

		return servers.get(current);
	}

	/**
	 * Gets the name of the next server
	 * 
	 * @return the server that will be used next
	 */
	public String getNextServerName() {
		return servers.get(serverIndex);
	}

	@Override
	public synchronized void registerServer(String serverName) {
		servers.add(serverName);
	}

	@Override
	public Thread get(final String path, final IRequestCompletedListener responseListener) {

		final Thread thread = new Thread(new Runnable() {
			public void run() {

				// The number of attempts is the server count read when the thread starts. Other
				// requests also advance the shared index, so which servers this loop tries depends
				// on concurrent calls.
				int maxRetries = servers.size();
				boolean completed = false;

				String servername = EMPTY_STRING;
				String urlPath = EMPTY_STRING;
				URL url;
				String response = null;
				IOException toThrow = null;
				// -1 stands for a failure with no HTTP status, such as a bad URL or an I/O error,
				// and onFailure receives it when no attempt succeeded.
				int responseCode = -1;
				while (!completed && maxRetries > 0) {
					--maxRetries;

					servername = nextServer();
					if (path.startsWith(PATH_SEPARATOR))
						urlPath = String.format(__INCLUDING_PATH_SEPARATOR, servername, path);
					else
						urlPath = String.format(__NOT_INCLUDING_PATH_SEPARATOR, servername, path);

					LOG.log(Level.INFO, String.format("[GET] %1$s", urlPath));
					HttpURLConnection conn = null;
					try {
						url = new URL(urlPath);
					} catch (MalformedURLException e) {
						LOG.log(Level.SEVERE, String.format("URL '%1$s' is invalid. Check server in queue %2$s", urlPath, servername), e);
						toThrow = e;
						responseCode = -1;
						// continue skips to the next server before any connection exists, so there
						// is nothing to disconnect.
						continue;
					}

					try {
						conn = (HttpURLConnection) url.openConnection();
					} catch (IOException e) {
						LOG.log(Level.SEVERE, String.format("[GET] %1$s failed: %2$s", urlPath, e.getMessage()), e);
						toThrow = e;
						responseCode = -1;
						continue;
					}

					try {

						conn.setRequestMethod(HTTPMethods.GET.toString());
						conn.setRequestProperty(ACCEPT_REQUEST_HEADER, ANY_CONTENT);

						responseCode = conn.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// readLine drops line terminators, so the response is every line of
							// the body joined with no separators.
							BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							String line;
							StringBuilder sb = new StringBuilder();
							while ((line = in.readLine()) != null) {
								sb.append(line);
							}
							response = sb.toString();
							completed = true;
						} else {
							//A bad response code is reported without an exception
							toThrow = null;
							LOG.log(Level.SEVERE, String.format("[GET] %1$s failed with response code: %2$d", urlPath, conn.getResponseCode()));
						}

					} catch (IOException e) {
						toThrow = e;
						responseCode = -1;
						LOG.log(Level.SEVERE, String.format("[GET] %1$s failed: %2$s", urlPath, e.getMessage()), e);
					} finally {
						try {
							// Runs for each attempt that opened a connection, whether it
							// succeeded, got a bad code or threw.
							conn.disconnect();
						} catch (Exception e) {
							LOG.log(Level.WARNING, String.format("Coudln't close connection with %1$s: %2$s", urlPath, e.getMessage()), e);
						}
					}
				}

				if (completed) {
					LOG.log(Level.INFO, String.format("[GET] %1$s: 200", urlPath));
					LOG.log(Level.FINEST, String.format("[GET] %1$s: 200. Response: %2$s", urlPath, response));
				}
				// A listener is optional. Without one, the result is only logged.
				if (responseListener != null) {
					if (completed) {
						responseListener.onSuccess(HTTPMethods.GET, servername, path, HttpURLConnection.HTTP_OK, response);
					} else {
						responseListener.onFailure(HTTPMethods.GET, servername, path, responseCode, toThrow);
					}
				}
			}
		});
		// get returns at once, and a caller that needs to wait for the result can join the
		// returned thread.
		thread.start();

		return thread;
	}

	@Override
	public synchronized void unregisterServer(String serverName) {

		if (servers.contains(serverName)) {
			// remove(Object) takes out only the first matching entry, so a server registered twice
			// stays in the rotation once.
			servers.remove(serverName);
			//Keep the cycling index inside the shrunk list
			if (serverIndex >= servers.size()) {
				serverIndex = 0;
			}
		}
	}

	@Override
	public synchronized void unregisterAll() {
		if (!servers.isEmpty()) {
			servers.clear();
			serverIndex = 0;
		}
	}
}
