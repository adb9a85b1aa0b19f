/*
 * Picks the initial map view for a race: a bounding rectangle with a margin, and a center point.
 * The rectangle comes from the race extent, or else from the "Minimapgeorect" event parameter. The
 * center is tried from control point positions, then current competitor positions, then the
 * "Startlocation" parameter, and the first source that gives a value wins. Both position-based
 * sources reduce their list to the middle of its bounding box through PositionSetBounds.
 */
package com.gallato.androidlib.map.calculation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gallato.androidlib.App;
import com.gallato.androidlib.map.DrawHelper;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.api.spatial.IExtent;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.ArrayList;
import java.util.List;

public class MapCenterCalculator {

    private static final String TAG = "MapCenterCalculator";
    /**
     * Event parameter set read by both fallbacks, the geo rect and the start location.
     */
    private final IParameterSet parameters;


    public MapCenterCalculator(IParameterSet eventParameters){
        this.parameters = eventParameters;
    }


    /**
     * Returns the recommended initial rectangle: the race extent with a margin of a tenth of its size,
     * or the geo rect from the event parameters if the extent is not usable.
     * @return a LatLngBounds for the initial map view
     */
    public LatLngBounds getMapRectangle() {

        IExtent extent = App.getEventData().getRaceData().getRace().getExtent();
        // The parameter rectangle is used when the extent is null, reports itself invalid, or has
        // any corner equal to the Double.MIN_VALUE or Double.MAX_VALUE values compared here.
        if (extent == null || !extent.isValid() || extent.getLRLon() == Double.MIN_VALUE || extent.getULLat() == Double.MIN_VALUE || extent.getULLon() == Double.MAX_VALUE || extent.getLRLat() == Double.MAX_VALUE) {
            // use geo rect from event parameters instead
            String[] rect = parameters.getParameter("Minimapgeorect").split(",");
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The parameter is read as lon,lat,lon,lat: entries 1 and 0 give the first corner, 3
            // and 2 the second, and the builder accepts the corners in either order. Fewer than
            // four entries throw ArrayIndexOutOfBoundsException, and a non-numeric entry throws
            // NumberFormatException.
            builder.include(new LatLng(Float.parseFloat(rect[1]), Float.parseFloat(rect[0])));
            builder.include(new LatLng(Float.parseFloat(rect[3]), Float.parseFloat(rect[2])));
            return builder.build();
        }

        double minLon = extent.getLRLon();
        double maxLat = extent.getULLat();
        double maxLon = extent.getULLon();
        double minLat = extent.getLRLat();
        double lonDiff = (maxLon - minLon) / 10;
        // latDiff is negative when maxLat is above minLat, so the steps below push both edges
        // outward. Example: lat 10 to 20 and lon 5 to 25 give latDiff -1 and lonDiff 2, so the
        // rectangle spans lat 9 to 21 and lon 3 to 27.
        double latDiff = (minLat - maxLat) / 10;

        // With extreme corner values the difference can overflow to infinity, and the step is then
        // replaced by a large finite value.
        if(Double.isInfinite(lonDiff)) {
            lonDiff = 1.7976931348623158E307;
        }
        if(Double.isInfinite(latDiff)) {
            latDiff = 1.7976931348623158E307;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(minLat + latDiff, minLon - lonDiff));
        builder.include(new LatLng(maxLat - latDiff, maxLon + lonDiff));
        return builder.build();
    }


    public LatLng getMapCenter() {
        // Use various sources to find the appropriate map center.
        // If a source does not yield a result, try the next source until a source has provided a map center.
        LatLng center = getMapCenterFromControlPositions();
        // A null result from one source moves the search on to the next, and the method returns
        // null when all three give null.
        if (center == null) center = getMapCenterFromCompetitorPositions();
        if (center == null) center = getMapCenterFromEventParameters();
        return center;
    }


    private LatLng getMapCenterFromControlPositions() {
        List<IPosition> positions = collectAllControlPointPositions();
        return centerPositionOf(positions);
    }

    private List<IPosition> collectAllControlPointPositions() {
        List<IPosition> positions = new ArrayList<>();
        // Any exception while walking the default route is logged and swallowed, so the positions
        // gathered before it are still used.
        try {
            Iterable<IMovingControl> controls = App.getEventData().getRaceData().getDefaultRoute().getControls();
            for (IMovingControl control : controls) {
                for (IControlPoint mark : control.getControlPoints()) {
                    IPosition position = mark.getPosition();
                    // Control points without a position are skipped, and an empty list makes the
                    // center null.
                    if (position != null)
                        positions.add(position);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "An error occurred while collecting control point positions.");
        }
        return positions;
    }

    /**
     * Takes the middle of the bounding box of the positions, not their average, and yields null
     * for an empty list.
     */
    private LatLng centerPositionOf(List<IPosition> positions) {
        PositionSetBounds bounds = new PositionSetBounds(positions);
        return bounds.getCenter();
    }


    private LatLng getMapCenterFromCompetitorPositions() {
        List<IPosition> positions = collectAllCompetitorPositions();
        return centerPositionOf(positions);
    }

    private List<IPosition> collectAllCompetitorPositions() {
        List<IPosition> positions = new ArrayList<>();
        try {
            // Uses each competitor's current GPS fix and leaves out competitors without one; if an
            // exception occurs, the positions gathered so far are kept.
            for (IMovingCompetitor competitor : App.getEventData().getCompetitorList()) {
                IPosition position = competitor.getCurrentGPS();
                if (position != null)
                    positions.add(position);
            }
        } catch (Exception e) {
            Log.e(TAG, "An error occurred while collecting competitor positions.");
        }
        return positions;
    }


    private LatLng getMapCenterFromEventParameters() {
        String startLocation = parameters.getParameter("Startlocation");
        return DrawHelper.parseLatLng(startLocation); // may be null
    }

}
