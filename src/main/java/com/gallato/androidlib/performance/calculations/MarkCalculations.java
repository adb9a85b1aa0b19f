package com.gallato.androidlib.performance.calculations;

import com.gallato.androidlib.performance.models.Mark;
import com.gallato.androidlib.performance.models.MarkPassing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Ranks the passings of one mark within each competitor class: the rank and the time after the
 * class leader follow the time from the start, the leg rank follows the leg time.
 */
public class MarkCalculations {

    private final Mark mark;

    public MarkCalculations(Mark mark) {
        this.mark = mark;
    }

    /**
     * Leaves each class's passings sorted by rank, the order the performance table shows them in.
     */
    public void performAfterRefreshCalculations() {
        for (UUID classId : mark.getClasses()) {
            List<MarkPassing> passings = mark.getClassMarkPassings(classId);

            Collections.sort(passings, (a, b) -> Long.compare(a.getTimeFromStart(), b.getTimeFromStart()));
            long leaderTime = passings.get(0).getTimeFromStart();
            for (int i = 0; i < passings.size(); i++) {
                passings.get(i).setRank(i + 1);
                passings.get(i).setAfter(passings.get(i).getTimeFromStart() - leaderTime);
            }

            List<MarkPassing> byLegTime = new ArrayList<>(passings);
            Collections.sort(byLegTime, (a, b) -> Long.compare(a.getLegTime(), b.getLegTime()));
            for (int i = 0; i < byLegTime.size(); i++) {
                byLegTime.get(i).setLegRank(i + 1);
            }
        }
    }
}
