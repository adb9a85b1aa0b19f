/*
 * Reports whether a source string is reachable by trying a TCP connection to the host and port in
 * its URI. Sources that are null or use a non-tcp scheme count as available without any check. Any
 * failure is logged through the project logger and yields false.
 */
package com.gallato.util.lib.api;

import com.gallato.util.lib.api.autolog.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class SocketUtils
{
    static private final Logger LOGGER = Logger.getLogger(SocketUtils.class);
   
    static public boolean available(String source)
    {
        // A null source counts as available.
        if (source == null) return true;
        
        try
        {
            URI uri = new URI(source);
            
            // Only the tcp scheme is probed; other schemes return true.
            if (!"tcp".equals(uri.getScheme())) return true;
            
            Socket socket = new Socket();
            // Waits up to 10000 ms to connect; a URI without a port gives -1, which
            // InetSocketAddress rejects.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 10000);        
            socket.close();

            LOGGER.info("The port " + source + " is open");
            return true;
        }
        catch (Exception ex)
        {
            // A malformed URI, a refused connection and a timeout all end here and return false.
            LOGGER.error(ex);
        }        
        return false;
    }
}
