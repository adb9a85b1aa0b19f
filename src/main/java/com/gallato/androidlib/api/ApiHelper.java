/*
 * Static helpers that read race state from App.getEventData(). They merge per-class result lists,
 * find competitors and result items, test route membership, find the earliest pass on a leg, give
 * the leader's current leg and map colours to Android colour ints. getCompetitor, getBuoysAndGates
 * and findResultItem check for missing event data and return a placeholder, null or false.
 * getSortedCompetitors, getFirstPassForLegIndex and getCurrentLegIndex dereference it directly, so
 * they throw when it is absent.
 */
package com.gallato.androidlib.api;

import android.graphics.Color;
import android.util.Log;

import com.gallato.androidlib.App;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.calculation.lib.impl.column.ColumnRowNumber;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.event.Competitor;
import com.gallato.util.lib.api.image.IColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helper methods for the GallaTo API
 */
public class ApiHelper
{

    private static final String UNKNOWN = "Unknown";
    private static final String CLASS_NAME = ApiHelper.class.getSimpleName();

    /**
     * A single static instance, shared by every caller.
     */
    public static final ColumnRowNumber resultItemPosition = new ColumnRowNumber();

    /**
     * No sorting happens here: each class's result list is appended in turn, following the map's
     * entry order, and an empty class map yields an empty list.
     */
    public static List<IResultItem> getSortedCompetitors()
    {
        // A missing class map becomes an explicit NullPointerException; a missing event data
        // object fails on this line as well.
        if (App.getEventData().getCompetitorClassesMap() == null)
            throw new NullPointerException("compClassesMap");
        List<IResultItem> result = new ArrayList<>();
        for (Map.Entry<UUID, ICompetitorClass> c :
                App.getEventData().getCompetitorClassesMap().entrySet()) {
            IResultList rlist = App.getEventData().getCompetitorClassesMap()
                    .getResultList(c.getValue());
            // Classes without a result list contribute nothing.
            if (rlist == null) continue;
            result.addAll(rlist.getResults());
        }
        return result;
    }

    /**
     * Only ClassCastException is handled: it is always logged, then returned as null when
     * catchCasting is true or rethrown unchanged when false; other exceptions propagate.
     */
    public static IPosition getCurrentPosition(IGPSDataSet positionSet, long timestamp, boolean catchCasting)
    {
        try {
            return positionSet.getCurrentPos(timestamp);
        } catch (ClassCastException e) {
            Log.w(CLASS_NAME, String.format("Unable to get current position from GPSDataSet at time %s due to ClassCastException", timestamp), e);
            if (catchCasting)
                return null;
            else
                throw e;
        }
    }

    // Get first pass for leg index
    public static ICompetitorControlPassingInfo getFirstPassForLegIndex(int legIndex)
    {
        // Check the parameter
        if (legIndex < 0)
            return null;

        // Stays null when the leg has no pass with a time, so callers must handle null as well as
        // a negative index.
        ICompetitorControlPassingInfo firstPass = null;
        for (ICompetitorControlPassingInfo pass : App.getEventData().getRaceData().getControlPassingInfoList(null, legIndex)) {
            // Check for null
            if (pass == null || pass.getPassTime() == null)
                continue;
            // The strict comparison keeps the earlier-listed pass on ties, e.g. two passes at the
            // same time leave the first one found.
            if (firstPass == null || pass.getPassTime().before(firstPass.getPassTime()))
                firstPass = pass;
        }

        return firstPass;
    }

    /**
     * Returns the competitor for the uuid, otherwise 'unknown' competitor
     * @param id UUID id of the competitor, cannot be null
     * @return competitor or 'unknown' competitor
     */
    public static ICompetitor getCompetitor(UUID id)
    {
        // The placeholder keeps the requested id with all three text fields set to the unknown
        // marker, and a new object is built on each call.
        if (App.getEventData() == null)
            return new Competitor(id, UNKNOWN, UNKNOWN, UNKNOWN);

        // The competitor map is assumed to be non-null once event data exists.
        ICompetitor competitor = App.getEventData().getCompetitorMap().get(id);
        if (competitor != null)
            return competitor;
        // Create a dummy competitor
        return new Competitor(id, UNKNOWN, UNKNOWN, UNKNOWN);
    }

    /**
     * Returns null when either event data or race data is missing, which the two-argument
     * isMarkInRoute treats as "not in route".
     */
    public static IMovingRoute getBuoysAndGates()
    {
        IEventData eventData = App.getEventData();
        if (eventData == null || eventData.getRaceData() == null)
            return null;
        return eventData.getRaceData().getDefaultRoute();
    }

    public static boolean isMarkInRoute(IControl control)
    {
        return isMarkInRoute(getBuoysAndGates(), control);
    }

    /**
     * Membership is by id equality, not by reference; a null route, a null control or a route
     * without a matching id gives false.
     */
    public static boolean isMarkInRoute(IMovingRoute route, IControl control)
    {
        if (route == null)
            return false;
        for (IControl c : route.getCurrentRoute(null)) {
            // With a null control every entry is skipped, so the loop always ends in false.
            if (c == null || control == null)
                continue;
            if (control.getId().equals(c.getId()))
                return true;
        }
        return false;
    }

    /**
     * Returns -1 when there is no leader, otherwise the index of the leader's latest passed
     * control point.
     */
    public static int getCurrentLegIndex()
    {
        if (App.getEventData().getRaceData().getLeader() == null)
            return -1;
        return App.getEventData().getRaceData().getLeader().getLatestPassedControlPointIndex();
    }

    /**
     * Convert a color to a color code
     * @param color IColor, if null black code is returned
     * @return int color code
     */
    public static int getColorCode(IColor color)
    {
        // The warning prints the integer value of black, not a colour name.
        if (color == null) {
            Log.w(CLASS_NAME, String.format("Color code is null. Setting it to %s", Color.BLACK));
            return Color.BLACK;
        }

        // E.g. (a=200, 128,128,128) and pure white both fall into the grey branch and come back as
        // opaque black, so their alpha is lost; (200, 255,0,0) becomes Color.argb(200,255,0,0).
        int a = color.getAlpha();
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        // Grey shades are shown as black
        if (r == g && g == b) {
            return Color.BLACK;
        }
        return Color.argb(a, r, g, b);
    }

    // Counting the perceptive luminance - human eye favors green color...
    public static boolean isColorDark(int color) {
        // Weighted luma from 0 to 255 is turned into darkness from 1 to 0, and alpha is ignored;
        // pure red gives 1 − 0.299 = 0.701 (dark), pure green gives 0.413 (light), and grey 128
        // gives about 0.498 (light).
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // The boundary value 0.5 itself counts as dark.
        return darkness >= 0.5;
    }

    /**
     * Searches only the result list of the competitor's own class and matches by id; it returns
     * null when the class map or list is missing or no item matches, and a null competitor throws.
     */
    public static IResultItem findResultItem(ICompetitor competitor)
    {
        IEventData eventData = App.getEventData();
        if (eventData == null || eventData.getCompetitorClassesMap() == null)
        {
            return null;
        }
        IResultList resultlist = eventData.getCompetitorClassesMap().getResultList(competitor.getCompetitorClass());
        if (resultlist != null) {
            for (IResultItem item: resultlist.getResults()) {
                // Every item in the list must have a competitor, or this comparison throws.
                if (item.getCompetitor().getId().equals(competitor.getId())) {
                    return item;
                }
            }
        }
        return null;
    }
}
