/*
 * Central lookup for pluggable services: a class loader manager, a parameter-set factory, an image
 * loader and named extension points. Each is found lazily with java.util.ServiceLoader on first
 * use and then cached in a static field, taking the first provider found. The factory and image
 * loader can be replaced at any time through the register methods, which skip discovery if called
 * before first use. A missing class loader manager or factory raises Error, a missing image loader
 * gets a URL-only fallback, and an unknown extension name returns null.
 */
package com.gallato.util.lib.api;

import com.gallato.util.lib.api.classloader.IClassLoaderManager;
import com.gallato.util.lib.api.exceptions.TimeOutException;
import com.gallato.util.lib.api.extensionpoint.IExtensionPoint;
import com.gallato.util.lib.api.image.IImage;
import com.gallato.util.lib.api.image.IImageLoader;
import com.gallato.util.lib.api.image.IImageLoaderListener;
import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.util.lib.api.programparameters.IParameterSetFactory;

import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class UtilLocator {

    private static IClassLoaderManager classLoaderManager;
    private static IParameterSetFactory parameterSetFactory;
    private static Object parameterSetFactoryLock = new Object();
    private static IImageLoader imageLoader = null;
    private static Map<String, IExtensionPoint> extensionPoints = null;
    private static Object extensionPointsLocks = new Object();

    /**
     * Locks on the class monitor, so concurrent first calls run the ServiceLoader lookup once; the
     * result is then kept for the life of the class.
     */
    public static synchronized IClassLoaderManager getClassLoaderManager() {
        if (classLoaderManager == null) {
            Iterator<IClassLoaderManager> iterator = ServiceLoader.load(IClassLoaderManager.class).iterator();
            if (iterator.hasNext()) {
                classLoaderManager = iterator.next();
            } else {
                // Thrown as Error rather than Exception, so ordinary catch (Exception) blocks do
                // not catch it.
                throw new Error("No classloader manager registered");
            }
        }
        return classLoaderManager;
    }

    public static IParameterSet createParamerSet(URI uri) {
        IParameterSetFactory factory;
        // The factory is resolved and copied under the lock, then used outside it, so a slow
        // createParameterSet call does not block other lookups or registrations. A factory
        // registered meanwhile only affects later calls.
        synchronized (parameterSetFactoryLock) {
            if (parameterSetFactory == null) {
                Iterator<IParameterSetFactory> iterator = ServiceLoader.load(IParameterSetFactory.class).iterator();
                if (iterator.hasNext()) {
                    parameterSetFactory = iterator.next();
                } else {
                    throw new Error("No parameterset factory registered");
                }
            }
            factory = parameterSetFactory;
        }
        if (factory != null) {
            return factory.createParameterSet(uri);
        }
        return null;
    }

    /**
     * Same lookup as above; timeout is passed through to the factory, which may throw TimeOutException.
     */
    public static IParameterSet createParamerSet(URI uri,int timeout) throws TimeOutException {
        IParameterSetFactory factory;
        synchronized (parameterSetFactoryLock) {
            if (parameterSetFactory == null) {
                Iterator<IParameterSetFactory> iterator = ServiceLoader.load(IParameterSetFactory.class).iterator();
                if (iterator.hasNext()) {
                    parameterSetFactory = iterator.next();
                } else {
                    throw new Error("No parameterset factory registered");
                }
            }
            factory = parameterSetFactory;
        }
        if (factory != null) {
            return factory.createParameterSet(uri,timeout);
        }
        return null;
    }

    /**
     * Returns only the cached or registered factory without triggering discovery, so it is null
     * until a createParamerSet call or a registration has set it.
     */
    public static IParameterSetFactory getParameterSetFactory() {
        synchronized (parameterSetFactoryLock) {
            return parameterSetFactory;
        }
    }

    /**
     * Same lookup as the single-URI overload; the whole list is handed to the factory in one call.
     */
    public static IParameterSet createParamerSet(List<URI> uris) {
        IParameterSetFactory factory;
        synchronized (parameterSetFactoryLock) {
            if (parameterSetFactory == null) {
                Iterator<IParameterSetFactory> iterator = ServiceLoader.load(IParameterSetFactory.class).iterator();
                if (iterator.hasNext()) {
                    parameterSetFactory = iterator.next();
                } else {
                    throw new Error("No parameterset factory registered");
                }
            }
            factory = parameterSetFactory;
        }
        if (factory != null) {
            return factory.createParameterSet(uris);
        }
        return null;
    }

    /**
     * Registering null makes the next createParamerSet call run ServiceLoader discovery again.
     */
    public synchronized static void registerParameterSetFactory(IParameterSetFactory factory) {
        synchronized (parameterSetFactoryLock) {
            parameterSetFactory = factory;
        }
    }

    /**
     * Synchronized on the class like registerImageLoader, so a registration and the lazy lookup
     * cannot interleave.
     */
    public static synchronized IImageLoader getImageLoader() {
        if (imageLoader == null) {
            Iterator<IImageLoader> iterator = ServiceLoader.load(IImageLoader.class).iterator();
            if (iterator.hasNext()) {
                imageLoader = iterator.next();
            } else {
                // fallback loader that only keeps the image URL
                imageLoader = new IImageLoader() {

                    // The returned image answers only getUrl. serialize and getSize throw
                    // UnsupportedOperationException, and setDescription discards its argument.
                    public IImage loadImage(final URL url, boolean allowCache) {
                        return new IImage() {

                            public URL getUrl() {
                                return url;
                            }

                            public void serialize(ByteBuffer buffer) {
                                throw new UnsupportedOperationException("Not supported yet.");
                            }

                            public int getSize() {
                                throw new UnsupportedOperationException("Not supported yet.");
                            }

                            public void setDescription(String description) {

                            }
                        };
                    }

                    public void loadImage(URL url, boolean allowCache, IImageLoaderListener listener) {
                        // The listener is called synchronously on the caller's thread before this
                        // method returns.
                        listener.imageLoaded(loadImage(url, allowCache));
                    }
                };
            }
        }
        return imageLoader;
    }

    /**
     * Setting null here makes the next getImageLoader call run discovery again, falling back to
     * the URL-only loader if no provider exists.
     */
    public static synchronized void registerImageLoader(IImageLoader imageLoader) {
        UtilLocator.imageLoader = imageLoader;
    }

    public static IExtensionPoint getExtensionPoint(String name) {
        // The map is built once under this lock on the first call, and every later lookup also
        // takes the lock.
        synchronized (extensionPointsLocks) {
            if (extensionPoints == null) {
                extensionPoints = new HashMap<String, IExtensionPoint>();
                ServiceLoader<IExtensionPoint> modules = ServiceLoader.load(IExtensionPoint.class);
                for (IExtensionPoint module : modules) {
                    // Keyed by each module's getName(). When two providers report the same name,
                    // the one iterated later replaces the earlier one.
                    extensionPoints.put(module.getName(), module);
                }
            }
            // Returns null for a name that no provider reported.
            return extensionPoints.get(name);
        }
    }
}
