/*
 * Supplies a sortable column giving a sailing boat's handicap gap to the first entry of its result
 * list. Finished boats show corrected course time and the rest show handicap distance behind.
 * Times appear as +minutes:seconds, and distances appear in metres below 9999 and otherwise as
 * kilometres with one decimal.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.impl.column.AbstractColumnData;

import javax.swing.SwingConstants;

public class ColumnCompetitorBoatAfterHandicap extends AbstractColumnData {

	private static final String NAME = "BoatAfterHandicap";
	
	
	public ColumnCompetitorBoatAfterHandicap() {
		super("after",37);
	}
	
	public ColumnCompetitorBoatAfterHandicap(String name,int width) {
		super(name, width);
	}
	
	

	@Override
	public Object getValue(IResultItem data) {
		ISailingResultItem item = (ISailingResultItem) data;
		if (item.getFinishTime()>0){
			double dFin;
			ISailingResultItem positionleader = (ISailingResultItem) item.getResultList().getResults().get(0);
			
				// Dividing by 1000.0 and taking longValue truncates to whole seconds before the
				// minute and second digits are split off.
				dFin = new Double((item.getCourseTimeHandicap()-positionleader.getCourseTimeHandicap())/1000.0).longValue();	
			return  "+"+(long)(dFin/60) + ":" + (long)((dFin%60)/10) + (long)(dFin%10);
		}
		
		double dBoatAfter = item.getDistBehindHandicap();

		// A negative distance is treated like NaN and shown as a dash.
		if (Double.isNaN(dBoatAfter)||dBoatAfter<0){
			return "-";
		} else {
			if(dBoatAfter<9999)
				return (long)dBoatAfter + "m";
			else {
				// Example: 12345 gives 12 whole kilometres and (12345%1000)/100 = 3, so "12.3km";
				// the tenth is truncated, not rounded.
				return (long)(dBoatAfter/1000) + "." + (long)((dBoatAfter%1000)/100) + "km";
			}
		}
	}

	/**
	 * Ascending order puts finished boats before unfinished ones, then the smaller handicap
	 * distance behind or smaller course time first. Any exception, such as a failed cast, yields
	 * 0.
	 */
	@Override
	public int compare(IResultItem data, IResultItem toCompare) {
		try{
			ISailingResultItem first = (ISailingResultItem)data;
			ISailingResultItem second = (ISailingResultItem)toCompare;

			if (first.getFinishTime()>0 && second.getFinishTime()<=0){
				return -1;
			}
			else if (first.getFinishTime()<=0 && second.getFinishTime()>0){
				return 1;
			}
			else if (first.getFinishTime()<=0 && second.getFinishTime()<=0){
				// both are behind - sort by distance to winner
				return new Double(first.getDistBehindHandicap()).compareTo(second.getDistBehindHandicap());
			}else{
				return new Double(first.getCourseTimeHandicap()).compareTo(new Double(second.getCourseTimeHandicap()));
			}
			
		}catch (Exception e){
			return 0;	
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
		return SwingConstants.RIGHT;
	}


}
