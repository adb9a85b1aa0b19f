/*
 * Colours each track segment by the speed at its start point, placed within a range around the
 * holder's average speed and standard deviation, and picks one of 10 table rows from slowest to
 * fastest.
 */
package com.gallato.androidlib.map.drawables;

import android.graphics.Color;

import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerAnalysis;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;

import java.util.List;

public class SpeedAnalysis extends CompetitorMarkerAnalysis {
	
	private static final int[][] COLOR_CODES = {
		{230, 0, 28},
		{212, 30, 18},
		{151, 53, 3},
		{253, 106, 31},
		{253, 185, 9},
		{255, 243, 9},
		{168, 229, 24},
		{39, 255, 20},
		{72, 176, 13},
		{34, 165, 59}
	};
	
	private int maxPosition = COLOR_CODES.length - 1;

	public SpeedAnalysis(List<CompetitorMarker> competitors, Mark userMark) {
		super(competitors, userMark, true);
	}

	@Override
	protected int getDrawHolderSegmentColor(com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerAnalysis.DrawHolder holder, GPSPos startPosition, GPSPos endpointPosition, 
			int index) {
		
		double step;
	    double min;
	    double max;
		
		// Speed range around the average speed
        max = holder.averageSpeed + holder.averageSpeedStandardDeviation/2;
        // The range is asymmetric: one deviation below the average and half a deviation above it,
        // split into 10 equal steps.
        min = holder.averageSpeed - holder.averageSpeedStandardDeviation;
        step = (max - min)/(double)COLOR_CODES.length;

        // At this point we should have limit values, so we can assign the colors proportionally to each speed value
        int position = (int)((startPosition.getSpeed() - min)/step);
        // With zero deviation the step is zero, and the int cast turns the resulting infinity or
        // NaN into an extreme int or 0, which these clamps bring into the table.
        if(position > maxPosition){
        	position = maxPosition; // Just to secure
        }else if(position < 0){
        	position = 0; // Just to secure
        }
        
        return Color.argb(255, COLOR_CODES[position][0], COLOR_CODES[position][1], COLOR_CODES[position][2]);
	}
	
	@Override
	public void destroy() {
	}
}
