package com.gallato.androidlib.map.drawables.competitor;

import java.util.Comparator;

class DrawSortPriorityComparator implements Comparator<CompetitorMarker> {
	@Override
	public int compare(CompetitorMarker lhs, CompetitorMarker rhs) {
		if (lhs.getCompetitor().getId().equals(rhs.getCompetitor().getId()))
			return 0;
		// Higher draw priority sorts first. Only the same competitor id compares equal.
		return lhs.getDrawSortPriority() <= rhs.getDrawSortPriority() ? 1 : -1;
	}
}
