/*
 * Keeps a sailing race's result list current on each time change. After the base list updates, it
 * measures every boat's distance behind the first item. It then runs the one handicap pass named
 * by the event's handicap system string ("ToT", "ToD" or "PL") and re-sorts the items. Each pass
 * computes corrected times for finished boats once the first item has finished, and a handicap
 * distance behind for boats still sailing. It also records the finished boat with the smallest
 * corrected time as the handicap leader. Both leader fields are cleared and rebuilt on every call,
 * so they only reflect the latest time change.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.timer.lib.api.ITimer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class SailingResultList extends AbstractResultList implements IResultList{
    
    /**
     * First item after the base update, or null when the list is empty or that item's distance to
     * finish is NaN; returned by getLeader().
     */
    private ISailingResultItem leadingBoat = null;
    /**
     * Finished boat with the lowest corrected course time from the last handicap pass; stays null
     * until the first item has a finish time.
     */
    private ISailingResultItem leadingBoatHandicap = null;
    /**
     * Supplies the race start time used as the zero point for elapsed course times in every
     * handicap pass.
     */
    private final ITimer timer;
    
    public SailingResultList(IRaceData raceData,UUID uuid, Comparator<IResultItem> comparator,List<IColumnData> columnData,ITimer timer) {
        super(raceData, uuid, comparator,columnData);
        this.timer = timer;
    }

    @Override
    public ISailingResultItem getLeader() {
        return leadingBoat;
    }

    public ISailingResultItem getLeaderHandicap() {
        return leadingBoatHandicap;
    }
    
    @Override
    public void timeChanged(int timeChangeId, long time) {
        // The base class runs first, so resultItems already reflects the new time before the
        // leader and distances are derived from it.
        super.timeChanged(timeChangeId, time);
        // Cleared up front so a leader from an earlier time does not survive when the list is
        // empty or no boat qualifies.
        leadingBoat = null;
        leadingBoatHandicap = null;        
        if(!resultItems.isEmpty()) {
            //sailing
            leadingBoat = (SailingResultItem) resultItems.get(0);
            double finishDist = leadingBoat.getDistToFinish();
            // A NaN distance drops the leader, but finishDist stays NaN, so every distBehind set
            // below is NaN as well.
            if (Double.isNaN(finishDist)) {
                leadingBoat = null;  
            }
            // Each boat's distance behind is its own distance to finish minus the leader's; for
            // example, a leader with 1200 to go and a boat with 1500 to go give 300.
            for(IResultItem resultItem:resultItems) {
                SailingResultItem item = (SailingResultItem)resultItem;
                item.setDistBehind(item.getDistToFinish() - finishDist);
            }
            //handicap
            if (raceData.getEventData().getHandicapSystem().equals("ToT"))
                timeChangedToT();
            // The names differ, so at most one pass matches; any other handicap name runs no pass,
            // leaving corrected values and the handicap leader untouched and skipping the handicap
            // re-sort.
            if (raceData.getEventData().getHandicapSystem().equals("ToD"))
                timeChangedToD();
            if (raceData.getEventData().getHandicapSystem().equals("PL"))
                timeChangedPL();            
        }
        // Ranking runs after the handicap sort, so it sees the order that sort left.
        setRank(time);
        isSorted = false;
    } 
    
    /**
     * Combines both handicaps: corrected time is elapsed time times the ToT factor minus a ToD
     * allowance that grows with distance sailed, and progress for unfinished boats blends both
     * factors.
     */
    private void timeChangedPL() {
        // Corrected times are only computed once the first item has finished; until then only the
        // distance-behind step and the sort run.
        if (leadingBoat != null && leadingBoat.getFinishTime()>0) {
            long tmpStartTime = timer.getRaceStartTime();
            // A timer start of 0 falls back to the earliest positive start time among the items;
            // for example, starts 0, 5000 and 3000 give 3000.
            if (tmpStartTime == 0) {  
                tmpStartTime = Long.MAX_VALUE;
                for(IResultItem resultItem:resultItems) { 
                    SailingResultItem item = (SailingResultItem)resultItem;
                    if (item.getStartTime() > 0 && item.getStartTime() < tmpStartTime) tmpStartTime = item.getStartTime();
                }
            }           
            //Calculate time with handicap
            for(IResultItem resultItem:resultItems) { 
                SailingResultItem item = (SailingResultItem)resultItem;
                if (item.getFinishTime() > 0) {
                    // For example, start 1,000,000, finish 4,600,000 and a ToT factor of 0.95 give
                    // 3,420,000 before the ToD allowance is subtracted.
                    double totCourseTimeHandicap = (item.getFinishTime()-tmpStartTime)*item.getCompetitor().getHandicapToT();
                    double distFromStart = (item.getDistFromStart())* 0.000539956803;
                    // The allowance is handicapToD times the scaled distance from start times
                    // 1000, taken off in the same units as the elapsed time.
                    totCourseTimeHandicap = totCourseTimeHandicap - item.getCompetitor().getHandicapToD() * distFromStart * 1000;
                    item.setCourseTimeHandicap(totCourseTimeHandicap);                    
                    // The strict less-than keeps the earlier item in list order when two corrected
                    // times tie.
                    if (leadingBoatHandicap == null || totCourseTimeHandicap < leadingBoatHandicap.getCourseTimeHandicap()) {
                        leadingBoatHandicap = item;
                    }                    
                }
            }
        }
        //Distance behind
        double maxHandicapDist = 0;
        for(IResultItem resultItem:resultItems) { 
            SailingResultItem item = (SailingResultItem)resultItem;
            if (!Double.isNaN(item.getDistFromStart())) {                
                // Boats without a current position or a positive start time are skipped and keep
                // whatever distBehindHandicap they already had.
                if (item.getCurrentPosition() != null && item.getStartTime() > 0) {
                    // distFromStart cancels out of the second term. A distance of 0 makes that
                    // term 0/0, so the result is NaN, which never raises maxHandicapDist and is skipped
                    // below.
                    double distBegind = item.getDistFromStart()
                                        / item.getCompetitor().getHandicapToT()
                                    +  
                                       item.getDistFromStart() * 0.000539956803 
                                        * item.getCompetitor().getHandicapToD() 
                                        * (item.getCurrentPosition().getTimestamp()/1000.0 - item.getStartTime()/1000.0)
                                        / item.getDistFromStart();
                    item.setDistBehindHandicap(distBegind);
                    // The maximum starts at 0, so negative or NaN values never become the
                    // reference.
                    if (distBegind > maxHandicapDist) maxHandicapDist = distBegind; 
                }
            }
        }
        // Turns each value into distance behind the best one; for example, 1000, 1000 and 800
        // become 0, 0 and 200. When nothing exceeded 0, the raw values are kept.
        if (maxHandicapDist > 0) {
            for(IResultItem resultItem:resultItems) { 
                SailingResultItem item = (SailingResultItem)resultItem;    
                if (!Double.isNaN(item.getDistBehindHandicap())) {
                    item.setDistBehindHandicap(maxHandicapDist - item.getDistBehindHandicap());
                }
            }
        }                        
        //Sort
        Collections.sort(resultItems, new Comparator<IResultItem>()  {                                
            @Override
            public int compare(IResultItem o1, IResultItem o2) {
                // Finished boats come first, ordered by corrected time; unfinished boats follow by
                // ascending distance behind, so the reference boat at 0 leads them.
                try {
                    SailingResultItem item1 = (SailingResultItem)o1;
                    SailingResultItem item2 = (SailingResultItem)o2;   
                    if (item1.getFinishTime() > 0 && item2.getFinishTime() <= 0) return -1;
                    if (item1.getFinishTime() <= 0 && item2.getFinishTime() > 0) return 1;
                    if (item1.getFinishTime() <= 0 && item2.getFinishTime() <= 0) {
                        // Double.compareTo places NaN after every number, so boats with a NaN
                        // distance behind sort last among the unfinished ones.
                        return new Double(item1.getDistBehindHandicap()).compareTo(new Double(item2.getDistBehindHandicap()));
                    } 
                    return new Double(item1.getCourseTimeHandicap()).compareTo(new Double(item2.getCourseTimeHandicap()));                   
                } catch (Exception ex) {
                    // Any exception, such as a ClassCastException from an item of another type,
                    // makes the pair compare as equal.
                    return 0;
                }                                    
            }
        });   
    }
    
    /**
     * Time-on-distance variant: corrected time is plain elapsed time minus the ToD allowance, with
     * no ToT factor.
     */
    private void timeChangedToD() {
        if (leadingBoat != null && leadingBoat.getFinishTime()>0) {
            long tmpStartTime = timer.getRaceStartTime();
            if (tmpStartTime == 0) {  
                tmpStartTime = Long.MAX_VALUE;
                for(IResultItem resultItem:resultItems) { 
                    SailingResultItem item = (SailingResultItem)resultItem;
                    if (item.getStartTime() > 0 && item.getStartTime() < tmpStartTime) tmpStartTime = item.getStartTime();
                }
            }           
            //Calculate time with handicap
            for(IResultItem resultItem:resultItems) { 
                SailingResultItem item = (SailingResultItem)resultItem;
                if (item.getFinishTime() > 0) {
                    // Elapsed time only; for example, start 1,000,000 and finish 4,600,000 give
                    // 3,600,000 before the allowance.
                    double totCourseTimeHandicap = (item.getFinishTime()-tmpStartTime);                    
                    double distFromStart = (item.getDistFromStart())* 0.000539956803;
                    totCourseTimeHandicap = totCourseTimeHandicap - item.getCompetitor().getHandicapToD() * distFromStart * 1000;
                    item.setCourseTimeHandicap(totCourseTimeHandicap);                    
                    if (leadingBoatHandicap == null || totCourseTimeHandicap < leadingBoatHandicap.getCourseTimeHandicap()) {
                        leadingBoatHandicap = item;
                    }                    
                }
            }
        }
        //Distance behind
        double maxHandicapDist = 0;
        for(IResultItem resultItem:resultItems) { 
            SailingResultItem item = (SailingResultItem)resultItem;
            if (!Double.isNaN(item.getDistFromStart())) {                
                if (item.getCurrentPosition() != null && item.getStartTime() > 0) {
                    // This reduces to distance from start plus the scale factor times handicapToD
                    // times elapsed seconds, so a higher ToD handicap credits more distance as
                    // time passes; a distance of 0 gives NaN through 0/0.
                    double distBegind = item.getDistFromStart()                                   
                                    + item.getDistFromStart() * 0.000539956803 
                                    * item.getCompetitor().getHandicapToD() 
                                    * (item.getCurrentPosition().getTimestamp()/1000.0 - item.getStartTime()/1000.0)
                                    / item.getDistFromStart();
                    item.setDistBehindHandicap(distBegind);
                    if (distBegind > maxHandicapDist) maxHandicapDist = distBegind; 
                }
            }
        }
        if (maxHandicapDist > 0) {
            for(IResultItem resultItem:resultItems) { 
                SailingResultItem item = (SailingResultItem)resultItem;    
                if (!Double.isNaN(item.getDistBehindHandicap())) {
                    item.setDistBehindHandicap(maxHandicapDist - item.getDistBehindHandicap());
                }
            }
        }                        
        //Sort
        Collections.sort(resultItems, new Comparator<IResultItem>()  {                                
            @Override
            public int compare(IResultItem o1, IResultItem o2) {
                try {
                    SailingResultItem item1 = (SailingResultItem)o1;
                    SailingResultItem item2 = (SailingResultItem)o2;   
                    if (item1.getFinishTime() > 0 && item2.getFinishTime() <= 0) return -1;
                    if (item1.getFinishTime() <= 0 && item2.getFinishTime() > 0) return 1;
                    if (item1.getFinishTime() <= 0 && item2.getFinishTime() <= 0) {
                        // Unfinished boats with a distance to finish of 0 or less sort after those
                        // still with distance to go, and negative distance-behind values sort
                        // after non-negative ones.
                        if (item1.getDistToFinish() <= 0 && item2.getDistToFinish() > 0) return 1;                        
                        if (item1.getDistToFinish() > 0 && item2.getDistToFinish() <= 0) return -1;
                        if (item1.getDistBehindHandicap() < 0 && item2.getDistBehindHandicap() >= 0) return 1;
                        if (item1.getDistBehindHandicap() >= 0 && item2.getDistBehindHandicap() < 0) return -1;
                        if (item1.getDistBehindHandicap() < 0 && item2.getDistBehindHandicap() < 0) {
                            // Both negative: ordered by distance to finish.
                            return Double.compare(item1.getDistToFinish(), item2.getDistToFinish());
                        }
                        // Otherwise ascending distance behind, so the reference boat at 0 comes
                        // first.
                        return Double.compare(item1.getDistBehindHandicap(), item2.getDistBehindHandicap());
                    } 
                    return new Double(item1.getCourseTimeHandicap()).compareTo(new Double(item2.getCourseTimeHandicap()));                   
                } catch (Exception ex) {
                    return 0;
                }                                    
            }
        });   
    }
    
    /**
     * Time-on-time variant: corrected time is elapsed time times the ToT factor, and progress for
     * unfinished boats is distance from start divided by that factor.
     */
    private void timeChangedToT() {
        //Time on Time handicap calculation
        if (leadingBoat != null && leadingBoat.getFinishTime()>0) {
            long tmpStartTime = timer.getRaceStartTime();
            if (tmpStartTime == 0) {  
                tmpStartTime = Long.MAX_VALUE;
                for(IResultItem resultItem:resultItems) { 
                    SailingResultItem item = (SailingResultItem)resultItem;
                    if (item.getStartTime() > 0 && item.getStartTime() < tmpStartTime) tmpStartTime = item.getStartTime();
                }
            }           
            //Calculate time with handicap
            for(IResultItem resultItem:resultItems) { 
                SailingResultItem item = (SailingResultItem)resultItem;
                if (item.getFinishTime() > 0) {
                    double totCourseTimeHandicap = (item.getFinishTime()-tmpStartTime)*item.getCompetitor().getHandicapToT();
                    item.setCourseTimeHandicap(totCourseTimeHandicap);                    
                    if (leadingBoatHandicap == null || totCourseTimeHandicap < leadingBoatHandicap.getCourseTimeHandicap()) {
                        leadingBoatHandicap = item;
                    }                    
                }
            }
        }        
        //Distance behind
        double maxHandicapDist = 0;
        for(IResultItem resultItem:resultItems) { 
            SailingResultItem item = (SailingResultItem)resultItem;
            if (!Double.isNaN(item.getDistFromStart())) {
                // Unlike the other two passes, there is no position or start-time check here; for
                // example, 900 from start with a factor of 0.9 gives 1000, the same as 1000 with a
                // factor of 1.0.
                double distBegind = item.getDistFromStart()
                                    / item.getCompetitor().getHandicapToT();
                item.setDistBehindHandicap(distBegind);
                if (distBegind > maxHandicapDist) maxHandicapDist = distBegind; 
            }
        }
        if (maxHandicapDist > 0) {
            for(IResultItem resultItem:resultItems) { 
                SailingResultItem item = (SailingResultItem)resultItem;    
                if (!Double.isNaN(item.getDistBehindHandicap())) {
                    item.setDistBehindHandicap(maxHandicapDist - item.getDistBehindHandicap());
                }
            }
        }                
        //Sort
        Collections.sort(resultItems, new Comparator<IResultItem>()  {                                
            @Override
            public int compare(IResultItem o1, IResultItem o2) {
                try {
                    SailingResultItem item1 = (SailingResultItem)o1;
                    SailingResultItem item2 = (SailingResultItem)o2;   
                    if (item1.getFinishTime() > 0 && item2.getFinishTime() <= 0) return -1;
                    if (item1.getFinishTime() <= 0 && item2.getFinishTime() > 0) return 1;
                    if (item1.getFinishTime() <= 0 && item2.getFinishTime() <= 0) {
                        return new Double(item1.getDistBehindHandicap()).compareTo(new Double(item2.getDistBehindHandicap()));
                    } 
                    // Finished boats compare by corrected time, lowest first; unfinished ones use
                    // distance behind above.
                    return new Double(item1.getCourseTimeHandicap()).compareTo(new Double(item2.getCourseTimeHandicap()));                   
                } catch (Exception ex) {
                    return 0;
                }
            }
        });        
    }
}
