/*
 * Holds one message: a timestamp inherited from TimeObject plus its kind, related object, text and
 * raw blob, all set at construction.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.model.lib.api.data.IMessageData;

public class MessageData extends TimeObject implements IMessageData
{

  private final int kind;
  private Object object;
  private final String text;
  private final byte[] blob;

  /**
   * Equality and ordering come from TimeObject and use only the time.
   */
  public MessageData(long time, int kind, Object object, String text, byte[] blob)
  {
    super(time);
    this.kind = kind;
    this.object = object;
    this.text = text;
    this.blob = blob;
  }

  @Override
  public int getKind()
  {
    return kind;
  }

  @Override
  public String getText()
  {
    return text;
  }

  @Override
  public byte[] getBlob()
  {
    return blob;
  }

  @Override
  public Object getObject()
  {
    return object;
  }
}
