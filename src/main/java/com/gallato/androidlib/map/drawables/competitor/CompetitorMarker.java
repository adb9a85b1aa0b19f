/*
 * Base for a map marker of one competitor. It ties the competitor to its GPS data set and to its
 * entry in ApiHelper's sorted results, which it finds by competitor id. From that it derives
 * visibility under the manager's selection mode, draw ordering, race position, lag and dead state
 * against a live timer, and fading after the finish. Subclasses draw it one layer at a time
 * through drawOnCanvas, with a dimming factor passed in. dispose clears the held references, so
 * later calls to methods that use them fail.
 */
package com.gallato.androidlib.map.drawables.competitor;

import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.gallato.androidlib.App;
import com.gallato.androidlib.ApplicationSettings;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.androidlib.map.TracProjection;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.timer.lib.api.ITimer;

import java.security.InvalidParameterException;
import java.util.List;

public abstract class CompetitorMarker {

    private static final String DIMMING_LEVEL = "dimmingLevel";
    private static final String DIMMING_SECONDS = "dimmingSeconds";

    private ICompetitor competitor;
    private IGPSDataSet gpsData;
    private IResultItem resultItem = null;
    private int racePosition = 0;

    private boolean isSelected = false;
    private boolean hidden = false;
    private boolean followMode;

    protected static final int LAYER_LABEL = 2;
    protected static final int LAYER_POSITION = 3;
    protected static final int LAYER_TRAIL = 1;

    /**
     * Both thresholds default to 10 seconds; isLagging and isDead compare the age of the last GPS
     * fix against them.
     */
    private int timeoutMs = 10000;
    private int deadoutMs = 10000;

    private Trail trail;
    protected Point screenPosition;

    private CompetitorMarkerManager markerManager;

    // delay added to the clock time of this competitor
    private long currentRaceTimeDelay = 0;

    /**
     * Read from the event parameters; values below 1 enable fading after the finish, and this
     * level is the floor.
     */
    private float dimmingLevel;
    private int dimmingDelay;
    private float currentDimming = 1f;

    public abstract void drawOnCanvas(Canvas canvas, long timestamp, boolean invalidateData, boolean courseLayingMode, TracProjection projection, CameraPosition cameraPosition, int layer,
            float dimming, boolean showLabels);

    public CompetitorMarker(CompetitorMarkerManager markerManager, ICompetitor competitor, IGPSDataSet gpsData) {

        if (gpsData == null || competitor == null || competitor.getId() == null)
            throw new InvalidParameterException();

        this.markerManager = markerManager;
        this.competitor = competitor;
        this.gpsData = gpsData;

        // Both coordinates start at Integer.MIN_VALUE.
        this.screenPosition = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
        this.trail = new Trail(this);

        dimmingLevel = App.getEventData().getParameters().getParameterFloat(DIMMING_LEVEL, 1f);
        // The parameter is in seconds; with the default 60 this yields 60000 ms.
        dimmingDelay = App.getEventData().getParameters().getParameterInt(DIMMING_SECONDS, 60) * 1000; // in seconds in XML
        initializeResultItem();
    }

    private void initializeResultItem() {
        // Throws on a null list, or on a malformed item met before the match. If no id matches,
        // resultItem stays null and getResultItem searches again on each call.
        List<IResultItem> list = ApiHelper.getSortedCompetitors();

        if (list == null)
            throw new InvalidParameterException();

        for (IResultItem item : list) {
            if (item == null || item.getCompetitor() == null || item.getCompetitor().getId() == null)
                throw new NullPointerException();

            if (item.getCompetitor().getId().equals(competitor.getId())) {
                this.resultItem = item;
                break;
            }

        }
    }

    public IResultItem getResultItem() {
        if (resultItem == null)
            initializeResultItem();

        return resultItem;
    }

    Point getScreenPosition() {
        return screenPosition;
    }

    public Trail getTrail() {
        return trail;
    }

    public ICompetitor getCompetitor() {
        return competitor;
    }

    public long getCurrentRaceTimeDelay() {
        return currentRaceTimeDelay;
    }

    void setCurrentTimeDelay(long currentTimeDelay) {
        this.currentRaceTimeDelay = currentTimeDelay;
    }

    /**
     * Follow mode gives 0, a selected marker gives its race position plus 1000 (third place gives
     * 1003), and all others get Integer.MAX_VALUE.
     */
    int getDrawSortPriority() {

        if (isFollowMode())
            return 0;
        else if (isSelected())
            return racePosition + 1000;
        else
            return Integer.MAX_VALUE;
    }

    /** Determine whether or not this CompetitorMarker should be visible. */
    public boolean isVisible() {
        // Being hidden overrides every selection mode.
        if (isHidden())
            return false;

        SelectionType type = markerManager.getSelectionType();

        if (type == SelectionType.ONLY_SELECTED)
            return isSelected();

        if (type == SelectionType.ONLY_TOP_AND_SELECTED)
            return (isSelected() || isTopCompetitor());

        return true;
    }

    /**
     * Only checked while the timer is live, using a forced position lookup at the current time;
     * with the 10000 ms default, a last fix 12 s old counts as lagging.
     */
    public boolean isLagging() {
        ITimer timer = App.getApiTimer();
        if (timer != null && timer.isLive()) {
            long now = timer.getCurrentTime();
            IPosition lastPosition = getPosition(now, true);
            if (lastPosition != null) {
                long diff = (now - lastPosition.getTimestamp());
                if (diff > this.timeoutMs) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDead() {
        ITimer timer = App.getApiTimer();
        if (timer != null && timer.isLive()) {
            long now = timer.getCurrentTime();
            IPosition lastPosition = getPosition(now, true);
            if (lastPosition != null) {
                long diff = (now - lastPosition.getTimestamp());
                if (diff > this.deadoutMs) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSelected() {
        // In top-and-selected mode, top competitors count as selected even when their own flag is
        // false.
        if (markerManager.getSelectionType() == SelectionType.ONLY_TOP_AND_SELECTED)
            return isSelected || isTopCompetitor();

        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    protected boolean isFollowMode() {
        return followMode;
    }

    void setFollowMode(boolean followMode) {
        this.followMode = followMode;
    }

    IGPSDataSet getGpsData() {
        return gpsData;
    }

    private boolean isTopCompetitor() {
        IResultItem item = getResultItem();
        if (item == null)
            return false;

        // A position value that is not an Integer becomes 0, which never counts as top; a leg
        // index of -1 makes every competitor with a result item a top competitor.
        Object val = ApiHelper.resultItemPosition.getValue(resultItem);
        int position = 0;
        if (val instanceof Integer) {
            position = (Integer) val;
        }
        return ApiHelper.getCurrentLegIndex() == -1 ||
                position != 0 && position <= ApplicationSettings.DEFAULT_TOP_BOAT_SELECTION;
    }

    private boolean isHidden() {
        return hidden;
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    boolean updateRacePosition() {
        int prevPosition = racePosition;
        IResultItem item = getResultItem();
        if (item == null) {
            return false;
        }

        int standing = item.getStandingNo();
        // Integer.MAX_VALUE marks a missing standing and is stored as 0; the return value tells
        // whether the position changed.
        if (standing != Integer.MAX_VALUE) {
            this.racePosition = standing;
        } else {
            this.racePosition = 0;
        }

        return prevPosition != racePosition;
    }

    public IPosition getPosition(final long raceTime, final boolean forceUpdate) {

        // A fresh position is computed when a forced update asks for a different time than the
        // cached one, or when no cached position exists; otherwise the cached one is reused.
        if (raceTime != gpsData.getCurrentTimems() && forceUpdate || gpsData.getCurrentPos() == null) {
            // this ensures an up to date position.
            // However, this kind of computation may be expensive
            return gpsData.getCurrentPos(raceTime);
        } else {
            // may be out of date - this may not be a problem on screen update
            // time
            return gpsData.getCurrentPos();
        }
    }

    protected void setTimeoutMs(int timeoutMs) {
        if (timeoutMs >= 0) {
            this.timeoutMs = timeoutMs;
        } else {
            // A negative timeout becomes 0, while a negative dead-out below becomes 60000.
            this.timeoutMs = 0;
        }
    }

    protected void setDeadoutMs(int deadoutMs) {
        if (deadoutMs >= 0) {
            this.deadoutMs = deadoutMs;
        } else {
            this.deadoutMs = 60000;
        }
    }

    protected long getClockTimeFromTimeVal(long timeval) {
        // Requires the competitor to be an IMovingCompetitor; the per-competitor delay is added
        // after conversion.
        return ((IMovingCompetitor) competitor).getClockTimeFromTimeVal(App.getEventData().getTimer().getTimerMode(),
                timeval) + currentRaceTimeDelay;
    }

    float getDimming() {
        IResultItem ri = getResultItem();
        if (ri == null)
            return currentDimming;
        long finishTime = ri.getFinishTime(); // In milliseconds
        // When there is no finish time, the level is 1 or more, or no timer exists, the last
        // computed value (initially 1) is returned unchanged.
        if (finishTime > 0 && dimmingLevel < 1) {
            ApiTimer t = App.getApiTimer();
            if (t != null) {
                long rt = t.getCurrentTime();
                if (rt > finishTime + dimmingDelay) { // Dimming becomes active only after "competition finish time" + "dimming delay"
                    // For example, with finish at 100000 ms, a delay of 60000 ms and a current
                    // time of 175000 ms, this gives 15 s, so dimming is 1 - 15/30 = 0.5. The
                    // whole-second division makes the fade step once per second, and after 30 s it
                    // reaches dimmingLevel.
                    long dimmingSeconds = ((rt - (finishTime + dimmingDelay)) / 1000); // Distance in seconds between: competition finish + dimming delay and race time
                    float time = (dimmingSeconds > 30) ? 30 : dimmingSeconds; // We take as maximum value of x 30 seconds. After "dimming delay" + 30 seconds we reach the minimum;
                    currentDimming = 1f - (time / 30);
                    if (currentDimming < dimmingLevel) // Does not take a lower value than the specified in the dimming level
                        currentDimming = dimmingLevel;
                } else // reset the brightness before the dimming starts
                    currentDimming = 1f;
            }
        }
        return currentDimming;
    }

    public void dispose() {
        screenPosition = null;
        competitor = null;
        gpsData = null;
        resultItem = null;
        trail = null;
    }

}
