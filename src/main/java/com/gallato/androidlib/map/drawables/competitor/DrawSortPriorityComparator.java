package com.gallato.androidlib.map.drawables.competitor;

import java.util.Comparator;

class DrawSortPriorityComparator implements Comparator<CompetitorMarker> {
	@Override
	public int compare(CompetitorMarker lhs, CompetitorMarker rhs) {
		// Higher draw priority value sorts first; equal priorities compare equal.
		return Integer.compare(rhs.getDrawSortPriority(), lhs.getDrawSortPriority());
	}
}
