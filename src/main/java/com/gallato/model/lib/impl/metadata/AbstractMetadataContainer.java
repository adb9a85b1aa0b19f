/*
 * Adds optional metadata to a named model object and extends its binary form. The constructors and
 * serialize keep the same order: the named part first, then the metadata text. Property lookups
 * return null while no metadata is set.
 */
package com.gallato.model.lib.impl.metadata;

import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.model.lib.impl.AbstractNamed;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A named model object with metadata. Binary form: the named part, then the metadata text (null
 * while no metadata is set).
 */
public abstract class AbstractMetadataContainer extends AbstractNamed {
	/**
	 * Stays null until setMetadata is called or a non-null text is read from a buffer.
	 */
	protected DefaultMetadata metadata;

	public AbstractMetadataContainer(UUID id, String name) {
		super(id, name);
	}

	public AbstractMetadataContainer(ByteBuffer buffer) {
		// The named part must be read first, because serialize writes it before the metadata text.
		super(buffer);
		DefaultMetadata read = new DefaultMetadata(buffer);
		// A null text read back leaves metadata null, matching what serialize writes when none is
		// set.
		this.metadata = read.getText() == null ? null : read;
	}

	public IMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(String text) {
		// The first call creates the object, and later calls update that same instance, so an
		// IMetadata obtained earlier from getMetadata sees the new text.
		if (metadata == null) {
			metadata = new DefaultMetadata(text);
		} else {
			metadata.setMetadata(text);
		}
	}

	public Object getProperty(String name) {
		return metadata == null ? null : metadata.getProperty(name);
	}

	public Object getTypedProperty(String name) {
		return metadata == null ? null : metadata.getTypedProperty(name);
	}

	@Override
	public int getSize() {
		// Follows the same 4 + getStringSize pattern that AbstractNamed uses for its name, applied
		// here to the metadata text, which may be null.
		return super.getSize() + 4 + SerializationHelper.getStringSize(getMetadataText());
	}

	@Override
	public void serialize(ByteBuffer buffer) {
		// The call order must mirror the ByteBuffer constructor: the named part first, then the
		// metadata string.
		super.serialize(buffer);
		SerializationHelper.putString(buffer, getMetadataText());
	}

	private String getMetadataText() {
		return metadata == null ? null : metadata.getText();
	}
}
