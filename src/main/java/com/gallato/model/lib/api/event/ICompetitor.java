/*
 * Read view of a competitor: its identity, name parts, colour, class, team, two handicaps and a
 * non-competing flag. It also holds attachments under IAttachmentKey and has a getSize and
 * serialize pair for its binary form.
 */
package com.gallato.model.lib.api.event;

import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.util.lib.api.image.IColor;

import java.nio.ByteBuffer;
import java.util.UUID;

public interface ICompetitor {
	UUID getId();

	String getName();

	String getFirstName();

	String getLastName();

	String getShortName();

	String getDescription();

	String getNationality();

	IColor getColor();

	ICompetitorClass getCompetitorClass();

	ITeam getTeam();

	float getHandicapToT();

	float getHandicapToD();

	boolean isNonCompeting();

	<T> T getAttachment(IAttachmentKey key);

	void setAttachment(IAttachmentKey key, Object value);

	int getSize();

	void serialize(ByteBuffer buf);
}
