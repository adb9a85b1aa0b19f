/*
 * Shows how long a competitor has been under way as HH:mm:ss, measured from the start time to the
 * finish time or, before finishing, to the current position's timestamp. Sorting uses the same
 * span.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ColumnCompetitorTime extends AbstractColumnData {

	private static final String	NAME	= "Time";

	private final SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss");

	public ColumnCompetitorTime(String header, int width) {
		super(header, width);
		// UTC keeps the duration, held as a Date offset from the epoch, from being shifted by the
		// local time zone.
		_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public Object getValue(IResultItem item) {
		long starttime = item.getStartTime();
		long endtime = item.getFinishTime();
		// A finish time of zero or less means not finished, so the current position's timestamp is
		// used instead.
		if (endtime <= 0) {
			IPosition pos = item.getCurrentPosition();

			if (pos != null) {
				endtime = pos.getTimestamp();
			}
		}
		String ret = "-";
		if (endtime > 0) {
			long diff = (endtime - starttime);
			if (diff < 0)
				return "-";

			Date date = new Date(diff);
			ret = _dateFormat.format(date);
		}

		return ret;
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		long startA = a.getStartTime();
		long startB = b.getStartTime();

		final IPosition posA = a.getCurrentPosition();
		final IPosition posB = b.getCurrentPosition();

		// Rows without a current position compare as smaller than rows that have one.
		if (posA != null && posB == null)
			return 1;

		if (posA == null && posB != null)
			return -1;

		if (posA == null && posB == null)
			return 0;

		// The arguments are swapped, so a longer span compares as smaller. For spans of 100 s for
		// a and 200 s for b, Long.compare(200 s, 100 s) returns 1, which places a after b.
		return Long.compare((b.getFinishTime() > 0 ? b.getFinishTime() : posB.getTimestamp()) - startB,
				(a.getFinishTime() > 0 ? a.getFinishTime() : posA.getTimestamp()) - startA);
	}

	@Override
	public int getHorizontalAlignment() {
		return 4;
	}

	@Override
	public boolean canSort() {
		return true;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}

}
