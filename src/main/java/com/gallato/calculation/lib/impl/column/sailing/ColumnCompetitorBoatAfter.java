/*
 * Supplies a right-aligned, sortable results column that shows how far a sailing competitor trails
 * the entry at the head of its result list. A finished boat gets a time gap written as
 * +minutes:seconds. A boat still racing gets its distance behind, formatted by the inherited
 * formatDistance. Anything without a value shows a dash.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.impl.column.AbstractDistanceColumnData;
import com.gallato.model.lib.api.event.StartTimeType;

import javax.swing.SwingConstants;

public class ColumnCompetitorBoatAfter extends AbstractDistanceColumnData {

	
	/**
	 * Returned for items that are not ISailingResultItem, for a leader with no finish time and for
	 * a NaN distance behind.
	 */
	private static final String EMPTY_VALUE = "-";
	public static final String NAME = "BoatAfter";
	
	
	public ColumnCompetitorBoatAfter() {
		super("after",37);
	}
	
	public ColumnCompetitorBoatAfter(String name,int width,IColumnData.OffsetIn offsetIn, String displayMode) {
		super(name, width,offsetIn, displayMode);
	}	
	
	

	@Override
	public Object getValue(IResultItem data) {
		if (!(data instanceof ISailingResultItem)){
			return EMPTY_VALUE;
		}
		
		ISailingResultItem item = (ISailingResultItem) data;
		
		if (item.getFinishTime()>0){
			double dFin;
			ISailingResultItem positionleader;
			// The gap is measured against the item at index 0 of the result list, so that list
			// must be non-empty and its first entry must be an ISailingResultItem.
			positionleader = (ISailingResultItem) item.getResultList().getResults().get(0);
			
			if (item.getFinishTime()<=0){
				return EMPTY_VALUE;
			}
			
			if (positionleader.getFinishTime()<=0){
				return EMPTY_VALUE;
			}
			
			// With a race start all boats share one start, so finish times compare directly;
			// otherwise each boat's total time is used.
			if (StartTimeType.RaceStart==item.getStartTimeType()){
				dFin =  (item.getFinishTime()-positionleader.getFinishTime())/1000; 	
			}else{
				dFin = (item.getTotalTime()-positionleader.getTotalTime())/1000;
			}
			
			// Example: a 125 second gap gives 125/60 = 2 minutes, (125%60)/10 = 0 and 125%10 = 5,
			// so "+2:05", with the seconds written as two separate digits.
			return  "+"+(long)(dFin/60) + ":" + (long)((dFin%60)/10) + (long)(dFin%10);
		}
		
		double dBoatAfter = item.getDistBehind();
		if (Double.isNaN(dBoatAfter)){
			return EMPTY_VALUE;
		}else{
			return formatDistance(dBoatAfter);
		}
	}

	/**
	 * Arguments are read with toCompare first. An unfinished boat orders before a finished one,
	 * unfinished pairs order by descending distance behind and finished pairs by descending total
	 * time, whatever the start type. A failed cast or any other exception yields 0.
	 */
	@Override
	public int compare(IResultItem data, IResultItem toCompare) {
		try{
			ISailingResultItem dataToCompare = (ISailingResultItem)toCompare;
			ISailingResultItem item = (ISailingResultItem)data;
			
			if (dataToCompare.getFinishTime()>0 && item.getFinishTime()<=0){
				return -1;
			}
			else if (dataToCompare.getFinishTime()<=0 && item.getFinishTime()>0){
				return 1;
			}
			else if (dataToCompare.getFinishTime()<=0 && item.getFinishTime()<=0){
				// both are behind - sort by distance to winner
				return new Double(dataToCompare.getDistBehind()).compareTo(item.getDistBehind());
			}else{
				return new Double(dataToCompare.getTotalTime()).compareTo(new Double(item.getTotalTime()));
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
