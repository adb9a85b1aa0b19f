/*
 * Holds, for one control of a route, the passings of competitors who are in that route, indexed by
 * competitor id and grouped by competitor class id. refresh rebuilds both maps from the
 * PerformanceTable singleton's passing list for this control index and then runs the
 * MarkCalculations step. The constructor calls refresh, so the singleton's model must already be
 * created when a Mark is built.
 */
package com.gallato.androidlib.performance.models;

import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.performance.calculations.MarkCalculations;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Mark {

    private int number;
    private IMovingControl control;
    private IMovingRoute route;

    private final HashMap<UUID, MarkPassing> competitorPassings;
    private final HashMap<UUID, ArrayList<MarkPassing>> classGroups;

    /**
     * Built with this before the constructor body runs, so number, route and control are still
     * unset at that moment.
     */
    private final MarkCalculations calculationsHelper = new MarkCalculations(this);

    public Mark(int number, IMovingRoute route) {
        this.route = route;
        this.number = number;
        // number is the index into the route's control list, so a number outside that list makes
        // get throw.
        this.control = route.getControls().get(number);

        competitorPassings = new HashMap<>();
        classGroups = new HashMap<>();

        refresh();
    }

    public String getName() {
        return control.getName();
    }

     MarkPassing find(UUID id) {
        return competitorPassings.get(id);
    }

    /**
     * Both maps are cleared first so passings from an earlier refresh do not linger; a competitor
     * with no result item, outside this route or with no pass time is left out.
     */
    public synchronized void refresh() {

        competitorPassings.clear();
        classGroups.clear();

        PerformanceTable performanceTable = PerformanceTable.getInstance();
        List<ICompetitorControlPassingInfo> controlPassingInfos = performanceTable.getControlPassingInfo(number);

        for (ICompetitorControlPassingInfo competitorControlPassingInfo : controlPassingInfos) {

            // only include competitors that are in this route
            IResultItem resultItem = ApiHelper.findResultItem(competitorControlPassingInfo.getCompetitor());
            if (resultItem != null) {
                boolean isInRoute = resultItem.isInRoute(route.getId());
                // ignore not passed
                if (isInRoute && competitorControlPassingInfo.getPassTime() != null) {
                    add(new MarkPassing(competitorControlPassingInfo, number));
                }
            }
        }

        calculationsHelper.performAfterRefreshCalculations();
    }

    private void add(MarkPassing competitorPassing) {

        // Keyed by competitor id, so a second passing for the same competitor replaces the first
        // in this map.
        competitorPassings.put(competitorPassing.getId(), competitorPassing);

        groupByClass(competitorPassing);
    }

    private void groupByClass(MarkPassing competitorPassing) {
        UUID competitorClassId = competitorPassing.getCompetitor().getCompetitorClass().getId();

        // Each class list is created on the first passing of that class.
        if (!classGroups.containsKey(competitorClassId)) {
            classGroups.put(competitorClassId, new ArrayList<MarkPassing>());
        }
        ArrayList<MarkPassing> markPassings = classGroups.get(competitorClassId);
        markPassings.add(competitorPassing);
    }

    /**
     * This is the map's live key view, so it changes when refresh runs again.
     */
    public Set<UUID> getClasses() {
        return classGroups.keySet();
    }

    /**
     * Returns null for a class with no passings at this mark.
     */
    public List<MarkPassing> getClassMarkPassings(UUID competitorClassId) {
        return classGroups.get(competitorClassId);
    }
}
