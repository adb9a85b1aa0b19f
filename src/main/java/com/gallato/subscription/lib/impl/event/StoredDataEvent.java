package com.gallato.subscription.lib.impl.event;

import com.gallato.subscription.lib.api.event.IStoredDataEvent;

import java.util.EventObject;

/**
 * Stored-data event: Begin or End from the type constructor, Progress with a value, or Error with
 * a message.
 */
public class StoredDataEvent extends EventObject implements IStoredDataEvent
{
  /** The progress of the stored data */
  private final float _progress;
  /** The error message of the stored data */
  private final String _error;
  /** The type of the stored data event */
  private final Type _type;

  /**
   * Constructor for types
   * 
   * @param source
   *          source of the event
   * @param type
   *          event type
   */
  public StoredDataEvent(Object source, Type type)
  {
    super(source);
    // -1 means no progress value; toString relies on it to leave the progress out.
    _progress = -1;
    _error = null;
    _type = type;
  }

  /**
   * Constructor for progress
   * 
   * @param source
   *          the source of the event
   * @param progress
   *          the progress
   */
  public StoredDataEvent(Object source, float progress)
  {
    // The type is Progress whatever the value. A progress of exactly -1 prints like an event with
    // no value.
    super(source);
    _progress = progress;
    _error = null;
    _type = Type.Progress;
  }

  /**
   * Constructor for errorMsgs
   * 
   * @param source
   *          Source of the event
   * @param errorMsgs
   *          The error message
   */
  public StoredDataEvent(Object source, String errorMsgs)
  {
    // Any message, even null, makes this an Error event with no progress.
    super(source);
    _progress = -1;
    _error = errorMsgs;
    _type = Type.Error;
  }

  @Override
  public Type getType()
  {
    return _type;
  }

  @Override
  public float getProgress()
  {
    return _progress;
  }

  @Override
  public String getError()
  {
    return _error;
  }

  @Override
  public String toString()
  {
    // An error is printed first, then progress, then the type alone.
    if (_error != null)
    {
      return getClass().getSimpleName() + " - " + _type + " - " + _error;
    } else if (_progress != -1)
    {
      return getClass().getSimpleName() + " - " + _type + " - " + _progress;
    } else
    {
      return getClass().getSimpleName() + " - " + _type;
    }
  }
}
