/*
 * Builds the standings for one or more competitor classes from the race's result items.
 * timeChanged, holding the list's lock, refills resultItems with the registered classes' items
 * from the race data's map, brings each item up to the given time, sorts by the items' natural
 * order and, for route sports, forms groups. getResults sorts with the configured comparator and
 * returns either the whole list or one page, which nextPage and previousPage move. setRank numbers
 * the items in their current order.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.impl.data.group.GroupCalculator;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.model.lib.api.event.StartTimeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The basic class for lists of competitors. Overriding this class allows creation of custom lists.
 */
public abstract class AbstractResultList implements IResultList
{

    protected StartTimeType startTimeType = StartTimeType.RaceStart;
	protected final List<IResultItem> resultItems;
	protected boolean isSorted = false;
	protected IRaceData raceData;
	/**
	 * Used as a set of competitor class ids; the value is always true.
	 */
	protected Map<UUID, Boolean> classIds;

	
	private boolean paging = false;
	private int pageSize = 10;
	/**
	 * 1-based page index; enablePaging does not reset it.
	 */
	private int page = 1;

	/**
	 * With a null classId no class is accepted until addClass is called. raceData and its race
	 * must be non-null, since the start time type is read here.
	 */
	public AbstractResultList(IRaceData raceData, UUID classId, Comparator<IResultItem> resultItemComparator, List<IColumnData> columnData)
	{
		resultItems = new ArrayList<IResultItem>();
		this.raceData = raceData;
		this.classIds = new HashMap<UUID, Boolean>();
		if (classId != null)
			classIds.put(classId, true);
	    this.resultItemComparator = resultItemComparator;
	    this.columnData = columnData;
        startTimeType = raceData.getRace().getStartTimeType();
	}

    public AbstractResultList(IRaceData raceData, Comparator<IResultItem> resultItemComparator, List<IColumnData> columnData)
    {
        this(raceData, null, resultItemComparator, columnData);
    }
    
	public void addClass(UUID id)
	{
		classIds.put(id, true);
	}

	protected Comparator<IResultItem> resultItemComparator;
	@Override
    public Comparator<IResultItem> getComparator()
	{
	    return resultItemComparator;
	}

	protected List<IColumnData> columnData;
	@Override
    public List<IColumnData> getColumnData()
	{
	    return columnData;
	}
	
	@Override
	public void timeChanged(int timerMode, long time)
	{
		synchronized (this)
		{
			Map<UUID, IResultItem> competitorPasses = raceData.getCompetitorMarksPassedMap();
			// The list is rebuilt from the race data's map on every call, so items drop out when
			// their class is not registered.
			resultItems.clear();
			for (IResultItem item : competitorPasses.values())
			{
				UUID classId = item.getCompetitor().getCompetitorClass().getId();
				if (classIds.containsKey(classId)) {
                    // Each kept item recomputes its time-dependent state for this time before it
                    // is added and sorted.
                    item.timeChanged(timerMode, time);
                    resultItems.add(item);
                    item.updateRaceStatus(time);
                }
			}
			// An empty list skips sorting and grouping. An IllegalArgumentException from the sort,
			// which Collections.sort may throw when compareTo is inconsistent, is swallowed and
			// also skips calculateGroups.
			if (!resultItems.isEmpty())
			    try
			    {
	                Collections.sort(resultItems);
	                calculateGroups(time);
			    } catch (IllegalArgumentException e) {} // do nothing, not important if an error appears here - this should not happen
		}
	}
	
	
	@Override
	public List<IResultItem> getResults()
	{
		synchronized (this)
		{
			// Sorts with the configured comparator only while isSorted is false, then sets it;
			// nothing here clears it again.
			if (!isSorted)
			{
				Collections.sort(resultItems,resultItemComparator);
				isSorted = true;
			}
			// Without paging the live list is returned, not a copy.
			if (!paging)
				return resultItems;
			List<IResultItem> subList = new ArrayList<IResultItem>(resultItems);
			// Example: page 2 with pageSize 10 keeps indices 10 through 19. Removing from the end
			// backwards keeps the lower indices still to be checked in place.
			int m1 = (page - 1) * pageSize;
			int m2 = m1 + pageSize - 1;
			for (int i = resultItems.size() - 1; i >= 0; i--)
			{
				if (i < m1 || i > m2)
					subList.remove(i);
			}
			return subList;
		}
	}
	
	@Override
	public void enablePaging(int pageSize)
	{
		paging = true;
		this.pageSize = pageSize;
	}
	
	@Override
	public int nextPage()
	{
		// Advances only while page is below size divided by pageSize. Example: 25 items with
		// pageSize 10 allow pages 1 to 3; 20 items allow only 1 and 2.
		if (page < ((double) resultItems.size()) / ((double) pageSize))
			page += 1;
		return page;
	}
	
	@Override
	public int previousPage()
	{
		if (page > 1)
			page -= 1;
		return page;
	}

    protected GroupCalculator groupCalculator = null;

    private void calculateGroups(long time)
    {
        if (raceData.getEventData().isRouteSport())
        {
            // Created on first use with the event parameters and reused by later calls.
            if (groupCalculator == null)
            {
                groupCalculator = new GroupCalculator(raceData.getEventData().getParameters());
            }
            // a copy: the offset column sorts resultItems (getResults) while the groups are made
            groupCalculator.createGroups(new ArrayList<IResultItem>(resultItems), time);
        }
    }

    protected IColumnData groupColumnData = null;

    /**
     * Expects resultItems already in standing order. An item is ranked when it is RACING and has
     * finished or, in RaceStart races, has a real distance to finish (not NaN or
     * Double.MAX_VALUE); others get Integer.MAX_VALUE. An item comparing equal to the previous one
     * shares its rank. Example: finished A, tied B, non-racing C and finished D (not equal to C)
     * give 1, 1, MAX, 2.
     */
    void setRank(long time)
    {
        int rank = 0;
        IResultItem prev = null;
        for (int i=0;i<resultItems.size();i++)
        {
            //calculate and set the ranks
            IResultItem competitorData = resultItems.get(i);
            if ((RaceCompetitorStatusType.RACING == competitorData.getRaceStatus()) && 
                    	((competitorData.getFinishTime() > 0  || (!Double.isNaN(competitorData.getDistToFinish()) && 
                    	competitorData.getDistToFinish() != Double.MAX_VALUE && startTimeType == StartTimeType.RaceStart)))
                    )
            {

                if (prev != null && prev.compareTo(competitorData) == 0)
                {
                    competitorData.setStandingNo(rank);
                }
                else
                {
                    rank++;
                    competitorData.setStandingNo(rank);
                }
            }
            else
                competitorData.setStandingNo(Integer.MAX_VALUE);
            prev = competitorData;
        }
    }
}
