/*
 * Common view shared by control routes and path routes: id, name, metadata, geographic extent, and
 * attachments keyed by IAttachmentKey.
 */
package com.gallato.model.lib.api.route;

import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.model.lib.api.spatial.IExtent;

import java.util.UUID;

public interface IRoute {
	UUID getId();

	String getName();

	IMetadata getMetadata();

	IExtent getExtent();

	<T> T getAttachment(IAttachmentKey key);

	void setAttachment(IAttachmentKey key, Object value);
}
