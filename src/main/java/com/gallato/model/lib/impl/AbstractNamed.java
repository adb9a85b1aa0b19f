package com.gallato.model.lib.impl;

import com.gallato.model.lib.api.attachment.AbstractAttachable;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A model object with an id and a name. Binary form: UUID then name string. Objects are equal
 * when their ids are (an object without id equals only itself).
 */
public abstract class AbstractNamed extends AbstractAttachable {
	protected UUID id;
	protected String name;

	public AbstractNamed(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	public AbstractNamed(ByteBuffer buffer) {
		this.id = SerializationHelper.getUUID(buffer);
		this.name = SerializationHelper.getString(buffer);
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return 16 + 4 + SerializationHelper.getStringSize(name);
	}

	public void serialize(ByteBuffer buffer) {
		SerializationHelper.putUUID(buffer, id);
		SerializationHelper.putString(buffer, name);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return id != null && o instanceof AbstractNamed && id.equals(((AbstractNamed) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
