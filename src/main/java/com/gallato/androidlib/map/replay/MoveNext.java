package com.gallato.androidlib.map.replay;

import com.gallato.androidlib.api.ApiHelper;
import com.gallato.util.lib.api.TimeUtils;

/**
 * Class providing "Move Next" action functionality.
 */
class MoveNext extends AbstractMove {

    /**
     * Moves to the next leg if a default course is defined, otherwise moves forward by a fixed
     * period. Does nothing while a live race is running in live mode.
     */
    @Override
    void execute() {
        // check if the timer mode is live
        if (runningInLiveMode()) {
            // Forward steps are ignored only while a live race follows live time (mode 1); a live
            // race in replay mode can still step forward.
            return;
        }

        // get the course data
        if (isDefaultCourseDefined()) {
            moveToNextLeg();
        } else {
            moveToNextPeriod();
        }
    }

    /**
     * Moves to next leg
     */
    private void moveToNextLeg() {
        // get current index
        int currentIndex = ApiHelper.getCurrentLegIndex();

        // get mark passing time
        long markPassingTime = getMarkPassingTime(currentIndex + 1);

        // if we went past following leg end, end the race
        if (markPassingTime == 0) {
            // With no pass for the next leg, the race end is the next reachable point.
            timer.goToRaceEnd();
            return;
        }

        // check and see if the desired index is offset
        if (isInvalidDesiredClockTime(markPassingTime)) {
            // skip one more leg and get its time
            markPassingTime = getMarkPassingTime(currentIndex + 2);

            // no later mark passing, stay where we are
            if (markPassingTime == 0) {
                // The target was too close ahead of a backward-running clock and the leg after it
                // has no pass, so the clock is left untouched rather than sent to the race end.
                return;
            }
        }

        // move timer to mark passing time
        moveTimerTo(markPassingTime);
    }

    /**
     * Moves to next period only if the default route is not defined
     */
    private void moveToNextPeriod() {
        // get a long defining tracking end time
        final long trackingEnd = timer.getTrackingEndTime();

        // current time plus ten minutes
        final long newClockTime =
                TimeUtils.LocalToUTC(timer.getCurrentTime() + timer.getTimeZone())
                        + 600000L;

        // if (clock time + step) is posterior to tracking end, set clock time to tracking end
        if (newClockTime > trackingEnd) {
            // Example: current 500,000 ms plus the 600,000 ms step gives 1,100,000; with tracking
            // end at 1,000,000 the clock stops at 1,000,000. Unlike moving back, the timer mode is
            // not changed here.
            timer.setClockTime(trackingEnd);
            return;
        }

        // set clock time
        timer.setClockTime(newClockTime);
    }

    // timer mode 1 is live mode
    private boolean runningInLiveMode() {
        return timer.isRaceLive() && (timer.getTimerMode() == 1);
    }
}
