/*
 * Supplies a right-aligned time column for rowing-style results. Finished, started boats show
 * their gap to the first entry of the result list, and that leader shows its own total time. Boats
 * still racing show a running clock from getCurrentTime. Sorting places finished boats first, by
 * total time, then the rest by distance behind.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.impl.column.AbstractColumnData;

import javax.swing.SwingConstants;

public class ColumnCompetitorRowingAfter extends AbstractColumnData {

	private static final String NAME = "RowingAfter";
	
	public ColumnCompetitorRowingAfter() {
		super("after",37);
	}
	
	public ColumnCompetitorRowingAfter(String name,int width) {
		super(name, width);
	}
	
	

	@Override
	public Object getValue(IResultItem data) {
		ISailingResultItem item = (ISailingResultItem) data;
		if (item.getFinishTime()>0 && item.getStartTime()>0){
			long dFin;
			ISailingResultItem positionleader = (ISailingResultItem) item.getResultList().getResults().get(0);
			
			
			// Long division by 1000 truncates the difference to whole seconds.
			dFin = (item.getTotalTime()-positionleader.getTotalTime())/1000; 	
			
			// The leader's own gap would be zero, so it shows its total time instead, without the
			// plus sign; equals decides which entry counts as the leader.
			if (positionleader.equals(item)){
				dFin = (item.getTotalTime())/1000;
				// Example: 95 seconds gives 95/60 = 1, (95%60)/10 = 3 and 95%10 = 5, so "1:35".
				return  dFin/60 + ":" +  ((dFin%60)/10) + (dFin%10);
			}else{
				return  "+"+(dFin/60) + ":" +  ((dFin%60)/10) + (dFin%10);
			}
		}else{
			if (item.getCurrentTime() != 0)
			{
				long dFin = (item.getCurrentTime() / 1000);
				return  dFin/60 + ":" +  ((dFin%60)/10) + (dFin%10);
			}
			
			// Shown when the boat has not finished or has no start time, and no current time is
			// set.
			return  "---";
		}
	}
	
	

	/**
	 * Ascending order as in the handicap column, but using plain distance behind and total time;
	 * any exception gives 0.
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
				return new Double(first.getDistBehind()).compareTo(second.getDistBehind());
			}else{
				return new Double(first.getTotalTime()).compareTo(new Double(second.getTotalTime()));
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
