package com.gallato.androidlib.map.leaderboard.models;

import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.androidlib.map.leaderboard.CompetitorLeaderboardDataProvider;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;

/**
 * One competitor's leaderboard row. The texts are read from its result item on refresh(); the
 * data columns depend on the sport: sailing shows handicap (data1), distance to leader (data2),
 * speed over ground (data3) and distance to finish (data4); orienteering and route races show the
 * speed (data2) and route races the travelled distance (data3).
 */
public class LeaderboardCompetitor implements ILeaderboardItem {

    private final IResultItem resultItem;
    private final CompetitorMarkerManager competitorMarkerManager;
    private final EventType eventType;
    private boolean selected = true;
    private String racePosition, name, shortName, country, data1, data2, data3, data4;

    /**
     * Toggled by a tap on the row.
     */
    public boolean expanded = false;

    public LeaderboardCompetitor(IResultItem resultItem, CompetitorMarkerManager competitorMarkerManager, EventType eventType) {
        this.resultItem = resultItem;
        this.competitorMarkerManager = competitorMarkerManager;
        this.eventType = eventType;
        refresh();
    }

    @Override
    public boolean canRefresh() {
        return resultItem != null;
    }

    @Override
    public void refresh() {
        racePosition = CompetitorLeaderboardDataProvider.getRacePosition(resultItem);
        name = CompetitorLeaderboardDataProvider.getFullName(resultItem);
        shortName = CompetitorLeaderboardDataProvider.getShortName(resultItem);
        country = CompetitorLeaderboardDataProvider.getNationality(resultItem);
        if (eventType == EventType.SAILING || eventType == EventType.OFFSHORESAILING) {
            data1 = CompetitorLeaderboardDataProvider.getBoatAfterHandicap(resultItem);
            data2 = CompetitorLeaderboardDataProvider.getBoatAfter(resultItem);
            data3 = CompetitorLeaderboardDataProvider.getBoatSpeed(resultItem);
            data4 = CompetitorLeaderboardDataProvider.getBoatDistFinish(resultItem);
        } else {
            data2 = CompetitorLeaderboardDataProvider.getCompetitorSpeed(resultItem);
            data3 = CompetitorLeaderboardDataProvider.getTravelledDistance(resultItem);
        }
    }

    public ICompetitor getCompetitor() {
        return resultItem.getCompetitor();
    }

    public IResultItem getResultItem() {
        return resultItem;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Selected as its map marker is (which counts the leaders as selected when only the top and
     * selected competitors are shown).
     */
    boolean isSelected() {
        CompetitorMarker marker = competitorMarkerManager.getCompetitorMarker(getCompetitor());
        return marker != null ? marker.isSelected() : selected;
    }

    public boolean isLagging() {
        CompetitorMarker marker = competitorMarkerManager.getCompetitorMarker(getCompetitor());
        return marker != null && marker.isLagging();
    }

    public String getRacePosition() {
        return racePosition;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getCountry() {
        return country;
    }

    public String getData1() {
        return data1;
    }

    public String getData2() {
        return data2;
    }

    public String getData3() {
        return data3;
    }

    public String getData4() {
        return data4;
    }
}
