package com.gallato.androidlib.map.leaderboard.models;

/**
 * A leaderboard row whose shown values can be read again from the race.
 */
public interface ILeaderboardItem {

    boolean canRefresh();

    void refresh();
}
