/*
 * Shows a competitor's progress in one of two ways. Once it has finished and the clock has passed
 * its finish time, the cell shows elapsed race time. Otherwise it shows the current position's
 * distance in meters, kilometers or nautical miles. Sorting uses the same split, and getOffset is
 * also used by ColumnCompetitorOffsetAfter.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.TableRowComparator;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.timer.lib.api.ITimerFactory;
import com.gallato.timer.lib.api.TimerLocator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ColumnCompetitorOffset extends AbstractColumnData {
	public static final String NAME = "Offset";

	private static final ITimerFactory TIMER_FACTORY = TimerLocator.getTimerFactory();
	/**
	 * Shared by every instance and set to UTC. A Date built from a duration then prints that
	 * duration's minutes and seconds, not a local clock time.
	 */
	private static SimpleDateFormat _clockFormatMinSecs = new SimpleDateFormat("mm:ss");
	static {
		_clockFormatMinSecs.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private IColumnData.OffsetIn _offsetIn = IColumnData.OffsetIn.meters;

	private final DecimalFormatSymbols formatSymbols;
	private final DecimalFormat offsetFormat;

	public ColumnCompetitorOffset(IColumnData.OffsetIn offsetIn, String format) {
		super("km", 35);
		_offsetIn = offsetIn;
		
		formatSymbols = new DecimalFormatSymbols();
		formatSymbols.setDecimalSeparator('.');
		// An explicit pattern takes precedence. Without one, meters get whole numbers and the
		// other units get two decimals: 2500 m shows as "2500", or as "2.50" in km.
		if (format != null) {
			offsetFormat = new DecimalFormat(format, formatSymbols);
		} else {
			if (_offsetIn == IColumnData.OffsetIn.meters) {
				offsetFormat = new DecimalFormat("0", formatSymbols);
			} else {
				offsetFormat = new DecimalFormat("0.00", formatSymbols);
			}
		}
	}
	
	public ColumnCompetitorOffset(IColumnData.OffsetIn offsetIn, String format, String name, int width) {
		super(name, width);
		_offsetIn = offsetIn;
		
		formatSymbols = new DecimalFormatSymbols();
		formatSymbols.setDecimalSeparator('.');
		if (format != null) {
			offsetFormat = new DecimalFormat(format, formatSymbols);
		} else {
			if (_offsetIn == IColumnData.OffsetIn.meters) {
				offsetFormat = new DecimalFormat("0", formatSymbols);
			} else {
				offsetFormat = new DecimalFormat("0.00", formatSymbols);
			}
		}
	}


	public Object getHeader() {
		// A header given at construction takes precedence. Otherwise the unit label is used, with
		// "m" as the fallback.
		if (super.getHeader() != null) {
			return super.getHeader();
		}
		switch (_offsetIn){
			case meters: return "m";
			case km: return "km";
			case nm: return "nm";
		}
		return "m";
	}

	@Override
	public Object getValue(IResultItem item) {
		if (item.getFinishTime() != 0) {
			long currentTime = 0;
			// The shared timer is the clock when one exists; otherwise the row's own position
			// timestamp is used.
			if (TIMER_FACTORY.getTimer() != null) {
				currentTime = TIMER_FACTORY.getTimer().getCurrentTime();
			} else if (item.getCurrentPosition() != null) {
				currentTime = item.getCurrentPosition().getTimestamp();
			}
			if (currentTime > 0) {
				// For example, an elapsed time of 3,725,000 ms gives 1 hour plus "02:05", shown as
				// "1:02:05".
				if (item.getFinishTime() < currentTime) {
					return String.valueOf(item.getElapsedTime() / (60 * 60 * 1000)) 
							+ ":" + _clockFormatMinSecs.format(new Date(item.getElapsedTime()));
				}
			}
		}
		if (item.getCurrentPosition() != null) {
			double m = item.getCurrentPosition().getM();
			// The position distance is in meters. For example, 2500 becomes 2.5 in km, or 2500 /
			// 1852, about 1.35, in nautical miles.
			if (_offsetIn == IColumnData.OffsetIn.km) {
				m *= 1/1000d;
			} else if (_offsetIn == IColumnData.OffsetIn.nm) {
				m /= 1852d;
			}
			return offsetFormat.format(m);
		} else {
			return "-";
		}
	}
	
	/**
	 * Returns NaN when the row has no competitor or no position. Such rows still go through the
	 * numeric comparison used by both offset columns.
	 */
	protected static double getOffset(IResultItem item){
		if (item.getCompetitor() == null) {
			return Double.NaN;
		}
		IPosition pos = item.getCurrentPosition();
		if (pos == null) {
			return Double.NaN;
		}
		return pos.getM();
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		long elapsedA = 0;
		// A row counts as finished only when its finish time is set and earlier than its position
		// timestamp. Elapsed times decide the order only when both rows qualify; otherwise the
		// distance offsets are compared.
		if(a.getFinishTime()!=0 && a.getCurrentPosition()!=null && a.getFinishTime() < a.getCurrentPosition().getTimestamp()){
			elapsedA = a.getFinishTime() - a.getStartTime();
		}
		long elapsedB = 0;
		if(b.getFinishTime()!=0 && b.getCurrentPosition()!=null && b.getFinishTime() < b.getCurrentPosition().getTimestamp()){
			elapsedB = b.getFinishTime() - b.getStartTime();
		}
		
		if(elapsedB!=0 && elapsedA!=0 ){
			return TableRowComparator.compareLongs(elapsedA, elapsedB, true);
		}else{
			return TableRowComparator.compareDoubles(getOffset(a), getOffset(b), true);
		}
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
		return 0;
	}
}
