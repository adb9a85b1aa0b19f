/*
 * Orders leaderboard competitors by the manager's current sort field and direction, which are read
 * on every comparison.
 */
package com.gallato.androidlib.map.leaderboard;

import com.gallato.androidlib.map.leaderboard.models.LeaderboardCompetitor;
import com.gallato.androidlib.utils.DesignTimeErrorException;

import java.util.Comparator;

class LeaderboardSort implements Comparator<LeaderboardCompetitor> {

	private final LeaderboardManager manager;

	LeaderboardSort(LeaderboardManager manager) {
		this.manager = manager;
	}

	@Override
	public int compare(LeaderboardCompetitor lhs, LeaderboardCompetitor rhs) {
		// A null on either side compares as equal.
		if (lhs == null || rhs == null)
			return 0;

		final SortData sortData = manager.getSortData();
		LeaderboardCompetitor competitor1 = lhs;
		LeaderboardCompetitor competitor2 = rhs;
		// With DESC the arguments keep their order; any other direction swaps them, which reverses
		// the result.
		if (sortData.sortDirection != SortData.SortDirection.DESC) {
			competitor1 = rhs;
			competitor2 = lhs;
		}

		switch (sortData.sortField) {
			case POSITION:
				return CompetitorLeaderboardDataProvider.columnPosition.compare(competitor1.getResultItem(), competitor2.getResultItem());
			case SHORT_NAME:
				// SHORT_NAME passes the two items in the opposite order from POSITION and NAME, so
				// in the same direction it sorts the other way round.
				return CompetitorLeaderboardDataProvider.columnShortName.compare(competitor2.getResultItem(), competitor1.getResultItem());
			case NAME:
				return CompetitorLeaderboardDataProvider.columnName.compare(competitor1.getResultItem(), competitor2.getResultItem());
		}
		// Reached only for a sort field that the switch does not handle.
		throw new DesignTimeErrorException("Unknown sorting field %s", sortData.sortField);
	}
}
