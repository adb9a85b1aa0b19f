/*
 * Event wrapper that pairs a source object with one IMessageData and returns it unchanged.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.model.lib.api.data.IMessageData;
import com.gallato.subscription.lib.api.event.IMessage;

import java.util.EventObject;

public class Message extends EventObject implements IMessage
{
  /** The message data */
  private final IMessageData _messageData;

  public Message(Object source, IMessageData messageData)
  {
    super(source);
    // Stored as given; null is not rejected.
    _messageData = messageData;
  }

  @Override
  public IMessageData getMessageData()
  {
    return _messageData;
  }
}
