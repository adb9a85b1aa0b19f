/*
 * Shows how far in time a row is behind the leader, the row with standing number 1. When both have
 * finished and the clock has passed both finish times, the gap comes from their finish and start
 * times. Otherwise the code walks back through the leader's earlier positions to estimate when the
 * leader was at this row's distance. Every result goes through columnFormatter, which turns null
 * into "-".
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.column.IColumnFormatter;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.timer.lib.api.ITimerFactory;
import com.gallato.timer.lib.api.TimerLocator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ColumnCompetitorOffsetTimeAfter extends AbstractColumnData {
	static final String NAME = "OffsetTimeAfter";
	private static final ITimerFactory TIMER_FACTORY = TimerLocator.getTimerFactory();

	private SimpleDateFormat _dateFormat;

	public ColumnCompetitorOffsetTimeAfter(String name, int width) {
		this(name, "HH:mm:ss", width);
	}

	public ColumnCompetitorOffsetTimeAfter(String name, String format, int width) {
		super(name, width);
		// A null pattern, or one that SimpleDateFormat rejects with IllegalArgumentException,
		// falls back to HH:mm:ss. UTC makes a gap in milliseconds print as hours, minutes and
		// seconds.
		if (format == null) {
			_dateFormat = new SimpleDateFormat("HH:mm:ss");
		} else {
			try {
				_dateFormat = new SimpleDateFormat(format);
			} catch (IllegalArgumentException e) {
				_dateFormat = new SimpleDateFormat("HH:mm:ss");
			}
		}
		_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		columnFormatter = new IColumnFormatter() {
			public Object format(Object object) {
				if (object == null)
					return "-";
				return _dateFormat.format(new Date((Long) object));
			}
		};
	}

	@Override
	public Object getValue(IResultItem item) {
		// The leader has no gap, so its cell shows "-".
		if (item.getStandingNo() == 1)
			return columnFormatter.format(null);

		IPosition ownPosition = item.getCurrentPosition();
		if (ownPosition == null)
		{
			return columnFormatter.format(null);
		}
		double ownPositionInMeter = ownPosition.getM();

		IResultItem leader = null;
		for (IResultItem resultItem : item.getResultList().getResults()) {
			if (resultItem.getStandingNo() == 1) {
				leader = resultItem;
				break;
			}
		}
		if (leader == null)
		{
			return columnFormatter.format(null);
		}
		
		if (item.getFinishTime() != 0 && leader.getFinishTime() != 0) {
			// The row's position timestamp serves as the clock unless a shared timer exists.
			long currentTime = ownPosition.getTimestamp(); 
			if (TIMER_FACTORY.getTimer() != null) {
				currentTime = TIMER_FACTORY.getTimer().getCurrentTime();
			}
			if (currentTime > item.getFinishTime() && currentTime > leader.getFinishTime()) {
				if (item.getStartTime() > 0)
				{
					// With start times available, the gap is the difference of the two elapsed
					// times plus 1000 ms. For example, 3,600,000 minus 3,540,000 plus 1000 gives
					// 61,000, shown as "00:01:01".
					return columnFormatter.format(item.getFinishTime() - item.getStartTime() - (leader
							.getFinishTime() - leader.getStartTime()) + 1000);
				}
				else
				{
					return columnFormatter.format(item.getFinishTime() - leader.getFinishTime());
				}
			}
		}

		IPosition leaderPosition = leader.getCurrentPosition();
		IPosition crtLeaderPosition = leaderPosition;

		boolean found = false;
		long targetTime = 0;

		// walk back through the leader's track to the time it was where this competitor is now
		while (!found && crtLeaderPosition != null) {
			// Interpolation example: the leader is at 1000 m at 100 s, its previous point is 800 m
			// at 80 s, and this row is at 900 m. That gives percent 0.5 and a target time of 90 s;
			// if the leader's latest timestamp is 120 s, the gap is 30 s.
			if (crtLeaderPosition.getM() <= ownPositionInMeter) {
				targetTime = crtLeaderPosition.getTimestamp();
				found = true;
				break;
			}

			IPosition prevLeaderPosition = PositionAttachments.getPrevPosition(crtLeaderPosition);
			if (prevLeaderPosition != null) {
				if (prevLeaderPosition != null && prevLeaderPosition.getM() < ownPositionInMeter) {
					double percent = (crtLeaderPosition.getM() - ownPositionInMeter)
							/ (crtLeaderPosition.getM() - prevLeaderPosition.getM());
					targetTime = (long)
							(prevLeaderPosition.getTimestamp() * percent
									+ crtLeaderPosition.getTimestamp() * (1-percent));
					found = true;
					break;
				}
			}
			crtLeaderPosition = PositionAttachments.getPrevPosition(crtLeaderPosition);

		}

		if (found) {
			return columnFormatter.format(leaderPosition.getTimestamp() - targetTime);
		}

		// Reached when the leader's track runs out before any point at or behind this row's
		// distance.
		return columnFormatter.format(null);

	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		// Subtracts the standing numbers in swapped order. For example, a at 2 and b at 5 gives 3,
		// which places a after b.
		return b.getStandingNo() - a.getStandingNo();
	}

	@Override
	public boolean canSort() {
		return true;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

	@Override
	public int getHorizontalAlignment() {
		return 4;
	}
}
