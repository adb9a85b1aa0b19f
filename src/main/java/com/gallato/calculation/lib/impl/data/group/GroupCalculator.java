/*
 * Splits an ordered leaderboard into groups of result items whose offset values lie close
 * together, and attaches a Group to each item. createGroups walks the list once and collects
 * consecutive items until the gap to the previous offset exceeds the time limit. It then hands the
 * collected run to createNewGroup, which names the run as a numbered or favourite-named group or,
 * if the run is too small, gives each item a group named after its competitor. Regrouping is
 * throttled by the time of the last regroup, held in lastUpdated.
 */
package com.gallato.calculation.lib.impl.data.group;

import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.IColumnFormatter;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.ArrayList;
import java.util.List;

public class GroupCalculator {
    
    private static final String GROUP = "Group";

    /**
     * Update time of the last regroup; starting at 0, the first call regroups whenever its time
     * differs from 0 by more than timeLimitMissingData.
     */
    private long lastUpdated = 0;
    
    /**
     * Column read under the name "OffsetTimeAfter"; createGroups casts its values to Long.
     */
    private IColumnData timeOffsetColumn = null;
    
    private long timeLimit;

    private long timeLimitMissingData;

    private int minCompetitorsNumber;

    private boolean addFavourites;

    private int favouritesNumber;
    
    public GroupCalculator(long timeLimit, long timeLimitMissingData, int minCompetitorsNumber, boolean addFavourites, int favouritesNumber) {
        timeOffsetColumn = CalculationLocator.getColumnFactory().createColumn("OffsetTimeAfter", "Offset", 1);
        // Both limits are scaled by 1000, so the parameter defaults of 20 and 5 become 20000 and
        // 5000, the units in which offsets and update times are compared.
        this.timeLimit = timeLimit * 1000;
        this.timeLimitMissingData = timeLimitMissingData * 1000;
        this.minCompetitorsNumber = minCompetitorsNumber;
        this.addFavourites = addFavourites;
        this.favouritesNumber = favouritesNumber;
        timeOffsetColumn.addColumnFormatter(new IColumnFormatter() {
            @Override
            public Object format(Object value) {
                return value;
            }
        });
    }

    public GroupCalculator(IParameterSet params) {
        // Each setting is read from the parameter set with the shown default, e.g. a minimum of 2
        // items per numbered group and no favourite naming.
        this(params.getParameterInt("GroupTimeLimit", 20), params.getParameterInt("GroupTimeLimitMissingData", 5), 
                params.getParameterInt("GroupMinCompetitorsNumber", 2), 
                params.getParameterBoolean("GroupAddFavourites", false), params.getParameterInt("GroupFavouritesNumber", 1));
        timeOffsetColumn.addColumnFormatter(new IColumnFormatter() {
            @Override
            public Object format(Object value) {
                return value;
            }
        });
    }

    /**
     * @param leaderboardResults
     * @param updateTime
     */
    public void createGroups(List<IResultItem> leaderboardResults, long updateTime) {
        // Math.abs makes a jump backwards in time regroup too; a call within timeLimitMissingData
        // of the last regroup leaves every item's existing group as it is.
        if(Math.abs((updateTime - lastUpdated)) > timeLimitMissingData) {
            //we need to recreate the groups
            Long prevValue = 0L;
            Long currentValue = 0L;
            List<IResultItem> groupedCompetitors = new ArrayList<IResultItem>();
            int groupNumber = 1;
            boolean firstrun = true;
            for (IResultItem iResultItem : leaderboardResults) {
                // The first item always opens the first run and its offset is not read, so the gap
                // to the second item is measured from a prevValue of 0.
                if(firstrun) {
                    groupedCompetitors.add(iResultItem);
                    firstrun = false;
                }
                else {
                    currentValue = (Long) timeOffsetColumn.getValue(iResultItem);
                    // An item without an offset leaves prevValue unchanged, so the next gap is
                    // measured from the last item that had an offset.
                    if(currentValue != null) {
                        // Example with a limit of 20000: offsets 5000, 30000 and 32000 give gaps
                        // of 5000 and 25000, so the run closes before 30000, and 30000 and 32000
                        // start the next run.
                        if(currentValue - prevValue > timeLimit) {
                            //we need to create the group
                            groupNumber = createNewGroup(groupedCompetitors, groupNumber); 
                            // Group calls setGroup on the items inside its constructor and keeps
                            // no reference to the list, so the list can be cleared and reused.
                            groupedCompetitors.clear();
                        }
                        groupedCompetitors.add(iResultItem);
                        prevValue = currentValue; 
                    }
                    else {
                        //no offset: the competitor gets a group of its own
                        createNewGroup(iResultItem);
                    }
                }
            }
            // Closes the last run, which the loop only collects and never closes itself.
            if(groupedCompetitors.size() > 0) {
                createNewGroup(groupedCompetitors, groupNumber);    
            }
            lastUpdated = updateTime;
        }
    }

    /**
     * @param groupedCompetitors
     * @param groupNumber
     * @return the number for the next group
     */
    private int createNewGroup(List<IResultItem> groupedCompetitors, int groupNumber) {
        // A run smaller than minCompetitorsNumber becomes one group per item and does not use up a
        // number, so the numbered groups stay consecutive.
        if(groupedCompetitors.size() < minCompetitorsNumber) {
            for (IResultItem iResultItem : groupedCompetitors) {
                createNewGroup(iResultItem);
            }
        }
        else {
            if(!addFavourites) {
                new Group(groupedCompetitors, GROUP + " " + groupNumber);
            }
            else {
                int favouritesCreated = 0;
                StringBuilder sb = new StringBuilder();
                for (IResultItem iResultItem : groupedCompetitors) {
                    if(iResultItem.getCompetitor().isFavourite()) {
                        // Every favourite is counted, but only the first favouritesNumber names
                        // are joined; e.g. favourites A, B and C with favouritesNumber 2 give
                        // "Group A/B".
                        if(favouritesCreated < favouritesNumber) {
                            if(sb.length() > 0) {
                                sb.append("/");
                            }
                            sb.append(iResultItem.getCompetitor().getName());
                        }
                        favouritesCreated++;
                    }
                }
                if(favouritesCreated == 0) {
                    //no favourites, create new group
                    new Group(groupedCompetitors, GROUP + " " + groupNumber);
                }
                else {
                    //get new name from sb
                    new Group(groupedCompetitors, GROUP + " " + sb.toString().trim());
                }
            }
            // The number also advances for favourite-named groups.
            return groupNumber + 1;
        }
        return groupNumber;
    }

    /**
     * @param iResultItem
     */
    private void createNewGroup(IResultItem iResultItem) {
        // A single-item group takes the competitor's name.
        new Group(iResultItem, iResultItem.getCompetitor().getName());
    }
    
}
