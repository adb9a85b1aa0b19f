/*
 * A team with id, name, description, nationality, icon and picture images, and a binary form.
 */
package com.gallato.model.lib.api.event;

import com.gallato.util.lib.api.image.IImage;

import java.nio.ByteBuffer;
import java.util.UUID;

public interface ITeam {
	UUID getId();

	String getName();

	String getDescription();

	String getNationality();

	IImage getIcon();

	IImage getPicture();

	int getSize();

	void serialize(ByteBuffer buffer);
}
