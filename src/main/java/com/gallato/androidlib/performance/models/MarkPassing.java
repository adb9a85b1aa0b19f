/*
 * Wraps one competitor's passing at a given mark index, together with rank, time behind and leg
 * rank that are set from outside. Leg-based values have no preceding leg at the first mark (index
 * 0), so their formatted getters return a dash there and the numeric getters return large
 * sentinels. Position change compares this rank with the same competitor's rank at the previous
 * mark, found through the PerformanceTable singleton.
 */
package com.gallato.androidlib.performance.models;

import com.gallato.androidlib.performance.views.CompetitorPositionChange;
import com.gallato.androidlib.units.distance.DistanceFormatterFactory;
import com.gallato.androidlib.units.speed.SpeedFormatterFactory;
import com.gallato.androidlib.utils.Helper;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.model.lib.api.event.ICompetitor;

import java.util.UUID;

public class MarkPassing {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String DASH = "-";

    private final ICompetitor competitor;
    private final ICompetitorControlPassingInfo competitorPassingInfo;
    private final int currentMark;

    private int rank;
    private long after;
    private int legRank;

    MarkPassing(ICompetitorControlPassingInfo competitorControlPassingInfo, int mark) {
        this.competitor = competitorControlPassingInfo.getCompetitor();
        this.competitorPassingInfo = competitorControlPassingInfo;
        this.currentMark = mark;
    }

    public UUID getId() {
        return competitor.getId();
    }

    public ICompetitor getCompetitor() {
        return competitor;
    }

    public String getShortName() {
        return competitor.getShortName();
    }

    public String getName() {
        return competitor.getName();
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    private int getDeltaRank() {
        // Mark 1 is compared with nothing, so only marks from 2 on look back; for example, rank 3
        // now and 5 at the previous mark gives -2.
        if (currentMark >= 2) {
            PerformanceTable performanceTable = PerformanceTable.getInstance();
            MarkPassing competitorPreviousMarkPassing = performanceTable.find(getId(), currentMark - 1);
            if (competitorPreviousMarkPassing == null) {
                // A competitor with no passing at the previous mark counts as unchanged.
                return 0;
            }
            return this.rank - competitorPreviousMarkPassing.getRank();
        }

        return 0;
    }

    public long getAfter() {
        // At the first mark this returns Integer.MAX_VALUE widened to long, not Long.MAX_VALUE.
        return isFirstMark() ? Integer.MAX_VALUE : after;
    }

    public void setAfter(long after) {
        this.after = after;
    }

    public String getFormattedAfter() {
        return isFirstMark() ? DASH : Helper.formatAfter(after);
    }

    public void setLegRank(int legRank) {
        this.legRank = legRank;
    }

    public String getFormattedLegRank() {
        return isFirstMark() ? DASH : String.valueOf(legRank);
    }

    public long getLegTime() {
        // Long.MAX_VALUE stands in at the first mark, where no leg exists.
        return isFirstMark() ? Long.MAX_VALUE : competitorPassingInfo.getLegTime();
    }

    public String getFormattedLegTime() {

        return isFirstMark() ? DASH : Helper.formatTimeDisplay(getLegTime(), false);
    }

    public String getSOG() {
        if (isFirstMark()) {
            return DASH;
        }

        // The leg time in milliseconds is divided by 1000 in long arithmetic before the cast, so
        // fractions are dropped: 1500 ms counts as 1 s.
        double metersPerSecond = competitorPassingInfo.getTravelledDistance() / (double) (competitorPassingInfo.getLegTime() / 1000);
        // 1.94384449 knots per m/s times 1.852 km per nautical mile is 3.6, so the formatter
        // receives km/h; 10 m/s becomes 36 km/h.
        return SpeedFormatterFactory.getInstance().convert(metersPerSecond * 1.94384449 * 1.852);
    }

    public String getVMG() {
        return isFirstMark() ? DASH : SpeedFormatterFactory.getInstance().convert(competitorPassingInfo.getVMG());
    }

    public String getMaxSpeed() {
        return isFirstMark() ? DASH : SpeedFormatterFactory.getInstance().convert(competitorPassingInfo.getMaxSpeed());
    }

    public String getDistance() {
        return isFirstMark() ? DASH : DistanceFormatterFactory.getInstance().convert(competitorPassingInfo.getTravelledDistance());
    }

    public long getTimeFromStart() {
        return competitorPassingInfo.getTimeFromStart();
    }

    public CompetitorPositionChange getPositionChange() {
        int deltaRank = getDeltaRank();

        // A negative delta means the rank number fell, that is, the competitor moved up.
        if (deltaRank < 0) {
            return CompetitorPositionChange.UP;
        }

        if (deltaRank > 0) {
            return CompetitorPositionChange.DOWN;
        }

        return CompetitorPositionChange.NONE;
    }

    public boolean isFirstMark() {
        return currentMark == PerformanceTable.FIRST_MARK_INDEX;
    }
}
