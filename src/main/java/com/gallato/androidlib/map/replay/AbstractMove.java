package com.gallato.androidlib.map.replay;

import com.gallato.androidlib.App;
import com.gallato.androidlib.ApplicationSettings;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.model.lib.api.event.IRace;

import java.util.List;

/**
 * Base class for the replay navigation actions.
 */
abstract class AbstractMove {
    /**
     * Both fields are read once, when the instance is built, so instances must be created only
     * after the API is initialised; a later timer or race is not picked up.
     */
    protected final ApiTimer timer = App.getApiTimer();
    protected final IRace race = App.getEventData().getRaceData().getRace();

    /**
     * @return true if the start time type is "Race" and the default route has controls
     */
    boolean isDefaultCourseDefined() {
        // Leg navigation applies only when the start time type is "Race"; any other type makes the
        // subclasses step by a fixed period instead.
        if (!"Race".equals(App.getEventData().getParameters().getParameter("StartTimeType"))) {
            return false;
        }
        List<IMovingControl> controls =
                App.getEventData().getRaceData().getDefaultRoute().getControls();
        return controls != null && !controls.isEmpty();
    }

    /**
     * Executes the navigation action.
     */
    abstract void execute();

    /**
     * @param index leg index
     * @return the first pass time for the given leg index, or 0 if there is none
     */
    long getMarkPassingTime(int index) {
        // 0 is the "no pass" result; callers test for 0, never for null.
        long markPassingTime = 0;
        ICompetitorControlPassingInfo nextPass = ApiHelper.getFirstPassForLegIndex(index);
        if (nextPass != null && nextPass.getPassTime() != null) {
            markPassingTime = nextPass.getPassTime().getTime();
        }
        return markPassingTime;
    }

    /**
     * Sets the clock time, clamped to the tracking period, and switches a live race to replay mode.
     */
    void moveTimerTo(long timerTime) {
        // initial timer time
        long moveTo;

        // check if initial timer time is before tracking start
        if (timerTime < timer.getTrackingStartTime()) {
            // Clamping to the start runs first and to the end second, so if the end were earlier
            // than the start the end would win. Example: start 1000, end 5000: 200 becomes 1000,
            // 9000 becomes 5000.
            moveTo = timer.getTrackingStartTime();
        } else {
            moveTo = timerTime;
        }

        // check if initial timer time is after tracking end
        if (moveTo > timer.getTrackingEndTime()) {
            moveTo = timer.getTrackingEndTime();
        }

        // set clock time
        timer.setClockTime(moveTo);

        // set replay mode
        if (timer.isRaceLive()) {
            // Only a live race is switched; a race that is not live keeps its timer mode.
            timer.setTimerModeReplay();
        }
    }

    /**
     * Checks whether the replay timer is running backward and the desired clock time lies less
     * than the navigation offset after the current clock time.
     *
     * @param desiredClockTime the clock time to move to
     * @return true if the desired clock time should be skipped
     */
    boolean isInvalidDesiredClockTime(long desiredClockTime) {
        // abs keeps the threshold positive when the speedup is negative. Example: speedup 4, delay
        // 2000 ms and factor 0.5 give 4000 ms.
        double reference =
                Math.abs(
                        (timer.getReplaySpeedup()
                                * timer.getTimeDelayMs()
                                * ApplicationSettings.REPLAY_CONTROL_LEG_TIME_NAVIGATION_OFFSET_FACTOR));

        // A target earlier than the clock also counts, because the difference is then negative.
        return timer.isReplayTimerRunning()
                && timer.movingBackward()
                && (desiredClockTime - timer.getClockTime() < reference);
    }
}
