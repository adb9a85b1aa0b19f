/*
 * Gives process-wide identity and build details: a random UUID fixed when the class loads, the
 * local host name, and a revision string read from the manifest of the jar that holds a given
 * class.
 */
package com.gallato.util.lib.api;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class SystemUtils {

    /**
     * Generated once each time this class is loaded, so every caller in the same class loader sees
     * the same value.
     */
    public static final UUID globalUUID = UUID.randomUUID();

    public static String getHostName() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostName();
        } catch (Exception e) {
            // Any lookup failure, such as an unresolvable local host, yields this fixed text
            // instead of an exception.
            return "unknown";
        }
    }

    public static String getRevisionInfo(Class cl) {
        String className = cl.getName().substring(cl.getName().lastIndexOf('.') + 1) + ".class";
        String classPath = cl.getResource(className).toString();
        String RepRev = null, CommitRev = null, CommitDate = null;

        if (classPath.startsWith("jar")) {
            // For a URL like jar:file:/app.jar!/com/x/Foo.class, cutting after the last '!' and
            // appending gives jar:file:/app.jar!/META-INF/MANIFEST.MF. Classes loaded from a
            // directory skip this branch and report "? / ? @ ?".
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
                    "/META-INF/MANIFEST.MF";
            try (InputStream in = new URL(manifestPath).openStream()) {
                Manifest manifest = new Manifest(in);
                Attributes attr = manifest.getMainAttributes();
                RepRev = attr.getValue("RepRev");
                CommitRev = attr.getValue("CommitRev");
                CommitDate = attr.getValue("CommitDate");
            } catch (Exception e) {
                // missing or unreadable manifest: unknown values are shown as "?"
            }
        }

        return (RepRev == null ? "?" : RepRev) + " / " +
                (CommitRev == null ? "?" : CommitRev) + " @ " +
                (CommitDate == null ? "?" : CommitDate);
    }
}
