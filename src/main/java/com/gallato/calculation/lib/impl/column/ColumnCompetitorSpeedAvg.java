package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.TableRowComparator;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ColumnCompetitorSpeedAvg extends AbstractColumnData {

	final static private DecimalFormatSymbols FORMAT_SYMBOLS = new DecimalFormatSymbols();
	static {
		// Forces a dot as the decimal separator, whatever the default locale is.
		FORMAT_SYMBOLS.setDecimalSeparator('.');
	}
	/**
	 * One decimal place, e.g. 12.34 is shown as "12.3".
	 */
	final static private DecimalFormat SPEED_FORMAT = new DecimalFormat("0.0", FORMAT_SYMBOLS);
	public final static String NAME = "SpeedAvg";
	private static final String	KM_H	= "km/h";
	private static final String	MIN_KM	= "min/km";
	private static final String	KNOTS	= "knots";
	private static final String	EMPTY_MIN_KM	= "-:--";
	private static final String FORMAT_MIN_KM	= "%1$d:%2$d";
	private static final String FORMAT_MIN_KM_WITH_ZERO_PADDING = "%1$d:0%2$d";
	private static final String EMPTY_VALUE = "-";

	private IColumnData.SpeedIn speedIn = IColumnData.SpeedIn.KmH;
	private final int index;
	

	/**
	 * The header follows the unit, and the width is fixed at 30.
	 */
	public ColumnCompetitorSpeedAvg(IColumnData.SpeedIn speedIn, int index) {
		super(KM_H, 30);
		this.speedIn = speedIn;
		switch (this.speedIn) {
			case KmH:
				header = KM_H;
				break;
			case Knots:
				header = KNOTS;
				break;
			case MinKm:
				header = MIN_KM;
				break;
		}
		this.index = index;
	}

	public ColumnCompetitorSpeedAvg(IColumnData.SpeedIn speedIn, String header, int width, int index) {
		super(header, width);
		this.speedIn = speedIn;
		this.index = index;
	}

	@Override
	public Object getValue(IResultItem item) {

		double speed = getSpeed(item);
		// use position timestamp of actually selected position
		long endtime = item.getCurrentPosition() != null ? item.getCurrentPosition().getTimestamp() : Long.MAX_VALUE;
		// a finished competitor should have fixed speed from startTime till finishTime
		if (item.getFinishTime() != 0) {
			if (item.getFinishTime() < endtime) {	// is "finished"
				double timeSplitMS = item.getFinishTime() - item.getStartTime();
				IPosition position = item.getPosition(item.getFinishTime());
				if (position != null) {
					double distanceM = position.getM();
					item.getPosition(endtime);
					// Finished speed is finish distance over finish minus start, e.g. 10000 m in
					// 1800000 ms gives 10 km / 0.5 h = 20 km/h.
					speed = (distanceM / 1000.0) / (timeSplitMS / (1000 * 60 * 60));
				}
			}
		}
		
		if (Double.isNaN(speed)) {
			return EMPTY_VALUE;
		} else {
			// The sign is dropped, so all units work on a non-negative speed.
			double tempSpeed = Math.abs(speed);
			switch (speedIn) {
			case KmH:
				return SPEED_FORMAT.format(tempSpeed); 
			case Knots:
				// A knot is 1.852 km/h, so 18.52 km/h shows as "10.0".
				return SPEED_FORMAT.format(tempSpeed / 1.852);
			case MinKm:
				if (tempSpeed >= 1) { // otherwise the value is not positive so we show empty
					// For example, 11 km/h gives 60 / 11 = 5.4545 min, which is 5 min and 27 s.
					// While not finished it rounds to 5:30.
					double time = 60 / tempSpeed ; //time per km in mins
					int timeMinPort = (int) time;
					int timeSecPort = (int) ((time - timeMinPort) * 60); //time percent => seconds (60 seconds = full 1 min)
					// round to nearest 10 seconds as for other columns - but only for non-finished (to avoid confusion), because it might even
					// go over 60 leading to false values (i.e 5:60) -> increase minutes if needed
					if (item.getFinishTime() == 0) {
						timeSecPort = (int) (Math.round(timeSecPort / 10.0) * 10);
						if (timeSecPort == 60) {
							timeMinPort++;
							timeSecPort = 0;
						}
					}
		        	// Pads seconds below 10, so the text reads 5:05 rather than 5:5.
		        	if (timeSecPort < 10)
		        		return String.format(FORMAT_MIN_KM_WITH_ZERO_PADDING, timeMinPort, timeSecPort);
		        	else
		        		return String.format(FORMAT_MIN_KM, timeMinPort, timeSecPort);
				} else 
					return EMPTY_MIN_KM;
			}
		}
		// Reached only for a speedIn other than the three units handled above.
		return EMPTY_VALUE;
	}

	/**
	 * NaN when there is no competitor or current position. Otherwise index picks one entry of the
	 * attached averages array.
	 */
	private double getSpeed(IResultItem item) {
		if (item.getCompetitor() == null)
			return Double.NaN;

		IPosition position = item.getCurrentPosition();

		return (position == null)? Double.NaN : PositionAttachments.getSpeedAvg(position)[index];
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		// two finished competitors are sorted based on their overall time, not their current speed
		long endtimeA = 0;
		if (a.getFinishTime() != 0 && a.getCurrentPosition() != null) {
			if (a.getFinishTime() < a.getCurrentPosition().getTimestamp())	// is "finished"
				endtimeA = a.getFinishTime() - a.getStartTime();
		}
		long endtimeB = 0;
		if (b.getFinishTime() != 0 && b.getCurrentPosition() != null) {
			if (b.getFinishTime() < b.getCurrentPosition().getTimestamp())	// is "finished"
				endtimeB = b.getFinishTime() - b.getStartTime();
		}
		// When only one competitor is finished, both are still compared by their speed.
		if (endtimeB != 0 && endtimeA != 0)
			return TableRowComparator.compareLongs(endtimeA, endtimeB, true);

		// else compare the speed values
		return TableRowComparator.compareDoubles(getSpeed(a), getSpeed(b), true);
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
