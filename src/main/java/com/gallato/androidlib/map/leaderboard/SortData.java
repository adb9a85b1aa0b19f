package com.gallato.androidlib.map.leaderboard;

/**
 * The leaderboard's sort column and direction, stored per race by the manager.
 */
public class SortData {

    public enum SortDirection {
        ASC, DESC
    }

    public enum SortField {
        POSITION, SHORT_NAME, NAME, HANDICAP
    }

    public SortDirection sortDirection = SortDirection.ASC;
    public SortField sortField = SortField.POSITION;
}
