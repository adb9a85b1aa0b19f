/*
 * A named, identified class of competitors with its competitor list, its attachments and a binary
 * form.
 */
package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.attachment.IAttachmentKey;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public interface ICompetitorClass {
	UUID getId();

	String getName();

	List<ICompetitor> getCompetitors();

	<T> T getAttachment(IAttachmentKey key);

	void setAttachment(IAttachmentKey key, Object value);

	int getSize();

	void serialize(ByteBuffer buf);
}
