/*
 * Supplies a centred column that counts how many times a competitor has passed one configured
 * control, as a lap counter. The control, and whether the first passing counts, come from custom
 * properties read in addCustomProperty. That method must run before getValue can give a non-zero
 * count.
 */
package com.gallato.calculation.lib.impl.column.sailing;

import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.impl.column.AbstractColumnData;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.List;
import java.util.UUID;

import javax.swing.SwingConstants;

public class ColumnCompetitorCurrentLap extends AbstractColumnData {

	public static final String NAME = "countLaps";

	private static final String SELECTED_CONTROL_PROPERTY = "lapMark";
    private static final String COUNT_FIRST_LAP_PROPERTY = "countFirstLap";
	
	/**
	 * Stays null until configured; a null id matches no passing, so the count stays 0.
	 */
	private UUID controlId = null;

	private boolean countFirstLap = false;
	

	public ColumnCompetitorCurrentLap(String name,int width) {
		super(name, width);
	}

	
	
	@Override
	public Object getValue(IResultItem data) {
		List<IControlPassingData> controlsPassed = data.getControlsPassed();

		if (controlsPassed == null)
			return 0;

		int lapCount = 0;
		int index = 0;

		for (IControlPassingData cd : controlsPassed) {
			
			// Passings after the latest passed control index are ignored, so the count covers
			// index 0 up to that index inclusive.
			if ( index >  data.getLatestPassedControlPointIndex() )
				break;
			
			if (cd.getControl().getId().equals(controlId)) {
				lapCount++;
			}

			
			index++;
		}

		// Example: three passings with countFirstLap false give 2, as the first passing is not
		// counted as a lap; zero passings stay 0.
		if(lapCount > 0 && !countFirstLap) //if not countFirstLap do minus 1  
			return lapCount - 1;
		else
			return lapCount;
	}


	
	
	
	@Override
	public void addCustomProperty(String customPropertyName,
			IParameterSet parameterSet) {

		// Each key is the property name plus a suffix; an absent key leaves the earlier value in
		// place.
		if (parameterSet.isParameter(customPropertyName + SELECTED_CONTROL_PROPERTY))	
			controlId = parameterSet.getParameterUUID(customPropertyName + SELECTED_CONTROL_PROPERTY);

        if (parameterSet.isParameter(customPropertyName + COUNT_FIRST_LAP_PROPERTY))	
            countFirstLap = parameterSet.getParameterBoolean(customPropertyName + COUNT_FIRST_LAP_PROPERTY);
		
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
