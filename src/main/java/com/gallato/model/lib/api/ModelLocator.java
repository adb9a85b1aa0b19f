package com.gallato.model.lib.api;

import com.gallato.model.lib.api.attachment.IAttachmentManager;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.IEventFactory;
import com.gallato.model.lib.api.route.IPathRouteFactory;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the model services through ServiceLoader on first use and caches the first one found.
 * Each getter throws Error when no implementation is found.
 */
public class ModelLocator {

	private static IEventFactory eventFactory;
	private static IPositionFactory positionFactory;
	private static IAttachmentManager attachmentManager;
	private static IPathRouteFactory pathRouteFactory;

	private static <T> T load(Class<T> service) {
		Iterator<T> iterator = ServiceLoader.load(service).iterator();
		if (iterator.hasNext()) {
			return iterator.next();
		}
		throw new Error("No " + service.getSimpleName() + " registered");
	}

	/**
	 * One shared factory, whose caches keep the identity of the model objects.
	 */
	public static synchronized IEventFactory getEventFactory() {
		if (eventFactory == null) {
			eventFactory = load(IEventFactory.class);
		}
		return eventFactory;
	}

	public static synchronized IPositionFactory getPositionFactory() {
		if (positionFactory == null) {
			positionFactory = load(IPositionFactory.class);
		}
		return positionFactory;
	}

	public static synchronized IAttachmentManager getAttachmentManager() {
		if (attachmentManager == null) {
			attachmentManager = load(IAttachmentManager.class);
		}
		return attachmentManager;
	}

	public static synchronized IPathRouteFactory getPathRouteFactory() {
		if (pathRouteFactory == null) {
			pathRouteFactory = load(IPathRouteFactory.class);
		}
		return pathRouteFactory;
	}
}
