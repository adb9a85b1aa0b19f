/*
 * Colours competitor markers and their track segments by index, mapping each index onto a 20-row
 * colour table unless discover mode is on, in which case the superclass colour is used. The
 * constructor fixes a step from the number of draw holders, and getCompetitorMarkerTextColor turns
 * an index into a table row with that step; segment colours reuse the same lookup.
 */
package com.gallato.androidlib.map.drawables;

import android.graphics.Color;

import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerAnalysis;
import com.gallato.calculation.lib.impl.data.gps.GPSPos;

import java.util.List;

public class LegAnalysis extends CompetitorMarkerAnalysis {

	private static final int[][] COLOR_CODES = {
		{34, 165, 59},
		{50, 170, 36},
		{72, 176, 13},
		{54, 212, 16},
		{39, 255, 20},
		{103, 241, 22},
		{168, 229, 24},
		{205, 236, 16},
		{223, 240, 9},
		{255, 243, 9},
		{254, 213, 9},
		{253, 185, 9},
		{253, 143, 20},
		{253, 106, 31},
		{200, 78, 15},
		{151, 53, 3},
		{180, 41, 11},
		{212, 30, 18},
		{221, 15, 23},
		{230, 0, 28}
	};
	
	private int maxPosition = COLOR_CODES.length - 1;
	private double step;
	/**
	 * Field initialisers run after the superclass constructor returns, so this holds the
	 * draw-holder count at construction; later changes to that list are not reflected.
	 */
	private int size = this.getDrawHolders().size();
	
	public LegAnalysis(List<CompetitorMarker> competitors, Mark userMark) {
		super(competitors, userMark, false);
		
		// Make sure size is not zero
		if(size == 0) {
			size = 1;
		}
		
		// With 40 holders the step is 40 / 20 = 2, so two consecutive indexes share a row.
		this.step = (double)size/(double)COLOR_CODES.length;
	}

	@Override
	protected int getDrawHolderSegmentColor(com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerAnalysis.DrawHolder holder, GPSPos startPosition, GPSPos endpointPosition, 
			int index) {
		
		// A segment gets the colour of its holder's index; the two positions do not affect it.
		return this.getCompetitorMarkerTextColor(index);
	}

	@Override
	public int getCompetitorMarkerTextColor(int index) {
		
		if(!this.isDiscoverEnabled()) {
			int position;
			
			// Example with 40 holders: index 5 gives 5 / 2 = row 2, index 39 or more gives row 19,
			// and index 0 or below gives row 0.
			if (index > 0) {
				if (index >= size - 1)
					position = COLOR_CODES.length - 1;
				else {
					
					position = (int)(index/this.step);
					if (position > this.maxPosition) {
						position = this.maxPosition; // Just to safe the situation
					} else if (position < 0) {
						position = 0; // Just to safe the situation
					}
				}
			} else {
				position = 0;
			}
			
			return Color.argb(192, COLOR_CODES[position][0], COLOR_CODES[position][1], COLOR_CODES[position][2]);
		}
		
		return super.getCompetitorMarkerTextColor(index);
	}
	
	@Override
	public void destroy() {
	}
}
