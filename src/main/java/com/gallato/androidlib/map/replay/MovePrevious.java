package com.gallato.androidlib.map.replay;

import com.gallato.androidlib.api.ApiHelper;
import com.gallato.util.lib.api.TimeUtils;

/**
 * Class providing "Move Previous" action functionality.
 */
class MovePrevious extends AbstractMove {

    /**
     * Moves to the previous leg if a default course is defined, otherwise moves back by a fixed
     * period.
     */
    @Override
    public void execute() {

        // There is no live-mode guard here, unlike MoveNext, so stepping back also works while
        // following live time.
        if (isDefaultCourseDefined()) {
            moveToPreviousLeg();
        } else {
            moveToPrevoiusPeriod();
        }
    }

    /**
     * Moves to previous leg
     */
    private void moveToPreviousLeg() {

        // The target is the leg before the current one; below 0 there is no earlier leg, so the
        // race start is used.
        int previousLegIndex = ApiHelper.getCurrentLegIndex() - 1;

        if (previousLegIndex < 0) {
            timer.goToRaceStart();
            return;
        }

        long markPassingTimeCandidate = getMarkPassingTime(previousLegIndex);

        // With no pass for that leg the clock stays where it is.
        if (markPassingTimeCandidate == 0) {
            return;
        }

        // check and see if the desired index is offset
        if (isInvalidDesiredClockTime(markPassingTimeCandidate)) {
            // decrement index and get its time

            markPassingTimeCandidate = getMarkPassingTime(previousLegIndex - 1);

            // no earlier mark passing, go to race start
            if (markPassingTimeCandidate == 0) {
                // When the nearer target is skipped and the leg before it has no pass, the race
                // start is used instead.
                timer.goToRaceStart();
                return;
            }
        }

        // move timer to mark passing time
        moveTimerTo(markPassingTimeCandidate);
    }

    /**
     * Moves to previous period only if the default route is not defined
     */
    private void moveToPrevoiusPeriod() {
        // get a long defining tracking start time
        long trackingStart = timer.getTrackingStartTime();

        // current time minus ten minutes
        long newClockTime =
                TimeUtils.LocalToUTC(timer.getCurrentTime() + timer.getTimeZone())
                        - 600000L;

        // if (clock time - step) is prior to tracking start, set clock time to tracking start
        if (newClockTime < trackingStart) {
            timer.setClockTime(trackingStart);
            // Stepping back by a period always switches to replay mode, including when the clock
            // is clamped to tracking start.
            timer.setTimerModeReplay();
            return;
        }

        // set clock time
        timer.setClockTime(newClockTime);
        timer.setTimerModeReplay();
    }
}
