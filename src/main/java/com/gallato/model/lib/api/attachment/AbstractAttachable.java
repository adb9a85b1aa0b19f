package com.gallato.model.lib.api.attachment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds values attached to an object under attachment keys. Setting null removes the value.
 */
public abstract class AbstractAttachable {

	private final Map<IAttachmentKey, Object> attachments = new ConcurrentHashMap<IAttachmentKey, Object>();

	@SuppressWarnings("unchecked")
	public <T> T getAttachment(IAttachmentKey key) {
		return (T) attachments.get(key);
	}

	public void setAttachment(IAttachmentKey key, Object value) {
		if (value == null) {
			attachments.remove(key);
		} else {
			attachments.put(key, value);
		}
	}

	protected void cleanAll() {
		attachments.clear();
	}
}
