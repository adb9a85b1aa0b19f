/*
 * Turns event-level messages from three delivery paths into MessageData and hands each one, with
 * the event, to a single IEventMessageListener. Online messages keep their object id, while latest
 * and sequence records give a null object. Sequence records arrive as raw time-stamped bytes and
 * are first decoded through DataSequenceMessage. setupSequence wires a new receiver into a
 * SequenceTypeController for one event, using the event id and type 21.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.dataflow.lib.api.data.DataSequenceMessage;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.subscription.lib.api.event.IEventMessageListener;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.ILatestDataGMSReceiver;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;

public class EventMessageReceiver extends AbstractOnlineDataGMSReceiver implements IOnlineDataGMSReceiver, ILatestDataGMSReceiver,
    ISequenceDataReceiver
{

  private final IEvent _event;
  private final IEventMessageListener _listener;

  public EventMessageReceiver(IEvent event, IEventMessageListener listener)
  {
    _event = event;
    _listener = listener;
  }

  @Override
  public void onlineMessage(DataOnlineMessage arg)
  {
    _listener.gotEventMessage(_event,
        new MessageData(arg.getTimestamp(), arg.getKind(), arg.getObjectId(), arg.getText(), arg.getBlob()));
  }

  @Override
  public void latestMessage(DataLatestMessage arg, boolean last)
  {
    _listener.gotEventMessage(_event, new MessageData(arg.getTimestamp(), arg.getKind(), null, arg.getText(), arg.getBlob()));
  }

  @Override
  public void sequenceData(DataSequenceTimeBytes arg, boolean last)
  {
    DataSequenceMessage tmp = new DataSequenceMessage(arg);
    // The timestamp comes from the decoded message's getTime, not from the raw wrapper.
    _listener.gotEventMessage(_event, new MessageData(tmp.getTime(), tmp.getKind(), null, tmp.getText(), tmp.getBlob()));
  }

  @Override
  public boolean isCompatible(int kind)
  {
    // Only kind 0 is accepted; every other kind reports incompatible.
    return (kind == 0);
  }

  public static TypeController setupSequence(IEvent event, IEventMessageListener listener, long startTime, long endTime)
  {
    TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), 21);
    EventMessageReceiver receiver = new EventMessageReceiver(event, listener);
    // startTime and endTime are passed through unchanged, and the final argument is null.
    return new SequenceTypeController(typeDescriptor, receiver, startTime, endTime, null);
  }

  @Override
  public Object getListener()
  {
    // Returns the listener given at construction, not this receiver.
    return this._listener;
  }
}
