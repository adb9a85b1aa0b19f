/*
 * Supplies a centred column with a sailing boat's current speed, held in km/h and written in the
 * unit set through custom properties, knots by default. A finished boat shows "Fin" and a boat
 * without a speed shows a dash. The shared format uses a dot as decimal separator and one decimal
 * place, whatever the default locale. Sorting is by the raw km/h value in ascending order.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.impl.column.AbstractColumnData;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.SwingConstants;

public class ColumnCompetitorBoatSpeed extends AbstractColumnData {

	private static final String NAME = "BoatSpeed";
	private static final String FINISHED = "Fin";

	/**
	 * Static and shared by every instance, so the separator is fixed once in the static block
	 * below, before SPEED_FORMAT is built from it.
	 */
	private static final DecimalFormatSymbols FORMAT_SYMBOLS = new DecimalFormatSymbols();
	private static final DecimalFormat SPEED_FORMAT;
	
	/**
	 * Unit used when formatting; it is replaced by addCustomProperty and read on each getValue
	 * call.
	 */
	private IColumnData.SpeedIn speedIn=IColumnData.SpeedIn.Knots;
    
	static {
		FORMAT_SYMBOLS.setDecimalSeparator('.');
		SPEED_FORMAT = new DecimalFormat("0.0", FORMAT_SYMBOLS);
	}
	
	public ColumnCompetitorBoatSpeed() {
		super("kt",30);
	}
	

	
	
	public ColumnCompetitorBoatSpeed(String name,int width) {
		super(name, width);
	}
	
	

	@Override
	public Object getValue(IResultItem data) {
		if (!(data instanceof ISailingResultItem)){
			return "-";
		}

		ISailingResultItem item = (ISailingResultItem) data;

		// The finish check comes first, so a finished boat shows "Fin" even when a speed is still
		// available.
		if ( item.getFinishTime() > 0 )
		{
			return FINISHED;
		}

		else if ( Double.isNaN(item.getSpeedInKmPerHour()) )
		{
			return "-";
		}else{
		    return formaSpeed(item.getSpeedInKmPerHour(),this.getSpeedIn(),SPEED_FORMAT);
		}
	}
	
	

	/**
	 * Orders by ascending km/h. A NaN speed fails both tests and compares equal to anything, and a
	 * failed cast also gives 0.
	 */
	@Override
	public int compare(IResultItem data, IResultItem toCompare) {
		try {
			ISailingResultItem scd1 = (ISailingResultItem)data;
			ISailingResultItem scd2 = (ISailingResultItem)toCompare;
		
			if (scd1 == scd2)
				return 0;

			if (scd1.getSpeedInKmPerHour() > scd2.getSpeedInKmPerHour())
				return 1;
			if (scd1.getSpeedInKmPerHour() < scd2.getSpeedInKmPerHour())
				return -1;
		}
		catch(Exception e) {}
		return 0;
	}






	/**
	 * Reads the unit for customPropertyName through the inherited parseSpeed, passing knots as the
	 * fallback.
	 */
	@Override
	public void addCustomProperty(String customPropertyName,
			IParameterSet parameterSet) {

		
	    //the unit code 
		this.setSpeedIn(parseSpeed(customPropertyName,parameterSet,IColumnData.SpeedIn.Knots));

	}

	

	
	public IColumnData.SpeedIn getSpeedIn() {
        return speedIn;
    }




    public void setSpeedIn(IColumnData.SpeedIn speedIn) {
        this.speedIn = speedIn;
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
		return SwingConstants.CENTER;
	}


}
