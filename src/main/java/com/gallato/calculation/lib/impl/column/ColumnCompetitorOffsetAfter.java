/*
 * Shows how far a row trails the row with standing number 1. If both have finished, it shows a
 * time gap; otherwise it shows the difference between their position distances. Each call scans
 * the whole result list for that winner. Sorting ignores the winner and uses the same rules as
 * ColumnCompetitorOffset, reusing its getOffset.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.TableRowComparator;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ColumnCompetitorOffsetAfter extends AbstractColumnData {
	static final String NAME = "OffsetAfter";
	/**
	 * Shared by every instance. UTC makes a gap in milliseconds print as the minutes and seconds
	 * of that duration.
	 */
	private static SimpleDateFormat _clockFormatMinSecs = new SimpleDateFormat("mm:ss");
	static {
		_clockFormatMinSecs.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private IColumnData.OffsetIn _offsetIn = IColumnData.OffsetIn.meters;

	private final DecimalFormatSymbols formatSymbols;
	private final DecimalFormat offsetFormat;

	public ColumnCompetitorOffsetAfter(IColumnData.OffsetIn offsetIn, String format) {
		super("+km", 30);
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
	
	public ColumnCompetitorOffsetAfter(IColumnData.OffsetIn offsetIn, String format, String name, int width) {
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

	@Override
	public Object getValue(IResultItem item) {
		// The first row with standing 1 is taken as the winner. If no row has standing 1, the cell
		// shows "-".
		IResultItem winner = null;
		for(IResultItem resultItem: item.getResultList().getResults()){
			if(resultItem.getStandingNo()==1){
				winner = resultItem;
				break;
			}
		}
		if(winner==null){
			return "-";
		}

		if(item.getFinishTime()!=0){
			long elapsedA = 0;
			// Each side's elapsed time stays 0 unless its finish time comes before its position
			// timestamp. A zero on either side sends the row on to the distance branch.
			if(item.getCurrentPosition()!=null && item.getFinishTime() < item.getCurrentPosition().getTimestamp()){
				elapsedA = item.getFinishTime() - item.getStartTime();
			}
			long elapsedB = 0;
			if(winner.getFinishTime()!=0 && winner.getCurrentPosition()!=null && winner.getFinishTime() < winner.getCurrentPosition().getTimestamp()){
				elapsedB = winner.getFinishTime() - winner.getStartTime();
			}
			
			if(elapsedB!=0 && elapsedA!=0 ){
				long diff = elapsedA - elapsedB; 
				// For example, a gap of 95,000 ms has 0 hours and shows as "+01:35", while
				// 3,725,000 ms shows as "+1:02:05".
				long hours = diff / (60 * 60 * 1000);
				return (hours>0? "+" + String.valueOf(hours) + ":" : "+" ) + _clockFormatMinSecs.format(new Date(diff));
			}
		}

		IPosition winnerPosition = winner.getCurrentPosition();
		IPosition ownPosition = item.getCurrentPosition();
		
		if(ownPosition==null || winnerPosition==null){
			return "-";
		}
		
		// distance behind the winner, in meters unless km are requested
		double value = winnerPosition.getM() - ownPosition.getM();
		
		// For example, a winner at 12,400 and this row at 11,900 give 500, shown as "500" in
		// meters or "0.50" in km. The winner's own row gets 0.
		if(_offsetIn==IColumnData.OffsetIn.km){
			value *= 0.001;
		}

		return offsetFormat.format(value);
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		// Uses the same finished-only elapsed-time rule as ColumnCompetitorOffset.compare. Rows
		// without a position or competitor are compared as NaN offsets.
		long elapsedA = 0;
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
			return TableRowComparator.compareDoubles(ColumnCompetitorOffset.getOffset(a), ColumnCompetitorOffset.getOffset(b), true);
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
		return 4;
	}
}
