/*
 * Message payload read as an int kind, text, raw bytes or object.
 */
package com.gallato.model.lib.api.data;

public interface IMessageData {
	int getKind();

	String getText();

	byte[] getBlob();

	Object getObject();
}
