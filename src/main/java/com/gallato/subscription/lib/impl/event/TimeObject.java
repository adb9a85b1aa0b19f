/*
 * Base for timestamped values. Equality, hash and natural ordering all depend on the long time
 * alone, so subclasses with equal times but different content compare equal.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.util.lib.api.Comparators;
import com.gallato.util.lib.api.TimeUtils;

public class TimeObject implements Comparable<TimeObject>
{

  private final long time;

  public TimeObject(long time)
  {
    this.time = time;
  }

  public long getTimestamp()
  {
    return time;
  }

  @Override
  public int compareTo(TimeObject o)
  {
    return Comparators.compareLongs(time, o.time);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof TimeObject && time == ((TimeObject) obj).time;
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit time into 32 bits by XORing its high and low halves; for time 0x100000001
    // both halves are 1, giving 0.
    return (int) (time ^ (time >>> 32));
  }

  @Override
  public String toString()
  {
    return TimeUtils.formatDate(time);
  }
}
