package com.gallato.model.lib.impl.metadata;

import com.gallato.model.lib.api.metadata.IMetadata;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.serialize.SerializationHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;

/**
 * Metadata text: a JSON object (the data sheets of the params file, one line each). A property
 * name is a key, or a dotted path into nested objects ("P1.UUID"). Binary form: the text as a
 * string.
 */
public class DefaultMetadata implements IMetadata {
	private static final Logger LOGGER = Logger.getLogger(DefaultMetadata.class);

	private String text;
	private JSONObject properties;

	public DefaultMetadata(String text) {
		setMetadata(text);
	}

	public DefaultMetadata(ByteBuffer buffer) {
		this(SerializationHelper.getString(buffer));
	}

	@Override
	public String getText() {
		return text;
	}

	public synchronized void setMetadata(String text) {
		this.text = text;
		this.properties = null;
		if (text != null && text.trim().length() > 0) {
			try {
				this.properties = new JSONObject(text.trim());
			} catch (JSONException e) {
				LOGGER.warn("Metadata is no JSON object: " + text);
			}
		}
	}

	/**
	 * The value as text, or null when absent.
	 */
	@Override
	public Object getProperty(String name) {
		Object value = getTypedProperty(name);
		return value == null ? null : value.toString();
	}

	/**
	 * The value as the JSON gives it (String, Integer, Double, Boolean, ...), or null when absent.
	 */
	public synchronized Object getTypedProperty(String name) {
		if (properties == null) {
			return null;
		}
		if (properties.has(name)) {
			return JSONObject.NULL.equals(properties.opt(name)) ? null : properties.opt(name);
		}
		Object value = properties;
		for (String key : name.split("\\.")) {
			if (!(value instanceof JSONObject) || !((JSONObject) value).has(key)) {
				return null;
			}
			value = ((JSONObject) value).opt(key);
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}

	public int getSize() {
		return 4 + SerializationHelper.getStringSize(text);
	}

	public void serialize(ByteBuffer buffer) {
		SerializationHelper.putString(buffer, text);
	}
}
