package com.gallato.model.lib.api.attachment;

public interface IAttachmentManager {
	/**
	 * Keys made for the same owner class and name are equal.
	 */
	IAttachmentKey newKey(Class<?> owner, String name);
}
