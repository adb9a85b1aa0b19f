package com.gallato.androidlib.map.leaderboard.models;

import com.gallato.androidlib.App;
import com.gallato.model.lib.api.event.ICompetitorClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One class's section of the leaderboard: all its competitors, and the rows shown, which are those
 * the show filter (all, selected, top and selected) and the search text let through, in sort
 * order. The shown rows are replaced as a whole, so the list can be read while a search runs on
 * another thread.
 */
public class LeaderboardClass {

    private enum Show {ALL, SELECTED}

    private final ICompetitorClass competitorClass;
    private final List<LeaderboardCompetitor> competitors = new ArrayList<>();
    private volatile List<LeaderboardCompetitor> shown = new ArrayList<>();
    private Show show = Show.ALL;
    private String query = "";

    public LeaderboardClass(ICompetitorClass competitorClass) {
        this.competitorClass = competitorClass;
    }

    public ICompetitorClass getCompetitorClass() {
        return competitorClass;
    }

    public synchronized void add(LeaderboardCompetitor competitor) {
        competitors.add(competitor);
        update();
    }

    public int size() {
        return shown.size();
    }

    public LeaderboardCompetitor get(int index) {
        return shown.get(index);
    }

    public synchronized void setSelection(boolean selected) {
        for (LeaderboardCompetitor competitor : competitors) {
            competitor.setSelected(selected);
        }
        update();
    }

    public synchronized void showAll() {
        show = Show.ALL;
        update();
    }

    /**
     * The markers' selection type tells which competitors count as selected.
     */
    public synchronized void showSelected() {
        show = Show.SELECTED;
        update();
    }

    public synchronized void showTopAndSelected() {
        show = Show.SELECTED;
        update();
    }

    public synchronized void sort(Comparator<LeaderboardCompetitor> comparator) {
        Collections.sort(competitors, comparator);
        update();
    }

    /**
     * @param lowerCaseQuery text that the name or short name must contain; empty shows all
     */
    public synchronized void filter(String lowerCaseQuery) {
        query = lowerCaseQuery;
        update();
    }

    private void update() {
        List<LeaderboardCompetitor> rows = new ArrayList<>();
        for (LeaderboardCompetitor competitor : competitors) {
            if (show == Show.SELECTED && !competitor.isSelected()) {
                continue;
            }
            if (!query.isEmpty() && !contains(competitor.getName()) && !contains(competitor.getShortName())) {
                continue;
            }
            rows.add(competitor);
        }
        shown = rows;
    }

    private boolean contains(String text) {
        return text != null && text.toLowerCase(App.DEFAULT_LOCALE).contains(query);
    }
}
