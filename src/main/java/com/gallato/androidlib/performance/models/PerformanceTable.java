/*
 * Singleton list of Marks, one per control of the event's default route, rebuilt by refresh from
 * the app's event data through a model made by the performance table factory. Marks read their
 * passings back through getControlPassingInfo, so the model is created before any Mark is
 * constructed. With no event data the list is left empty and the model keeps its previous value.
 */
package com.gallato.androidlib.performance.models;

import com.gallato.androidlib.App;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.performancetable.lib.api.IPerformanceTable;
import com.gallato.performancetable.lib.api.IPerformanceTableFactory;
import com.gallato.performancetable.lib.api.PerformanceTableLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PerformanceTable extends ArrayList<Mark> {

    private static PerformanceTable instance;

    static final int FIRST_MARK_INDEX = 0;
    /**
     * Looked up once, when the class is initialized.
     */
    private static final IPerformanceTableFactory MODEL_FACTORY = PerformanceTableLocator.getPerformanceTableFactory();

    private IPerformanceTable model;

    private PerformanceTable() {
    }

    /**
     * Synchronized so that concurrent first callers share a single instance.
     */
    public synchronized static PerformanceTable getInstance() {
        if (PerformanceTable.instance == null) {
            PerformanceTable.instance = new PerformanceTable();
        }
        return PerformanceTable.instance;
    }

    public void refresh() {
        // Clearing first means a return on missing event data leaves an empty table.
        clear();

        IEventData eventData = App.getEventData();
        if (eventData == null) {
            return;
        }

        // Must come before the Marks are built, since each Mark constructor calls refresh, which
        // reads this model.
        model = MODEL_FACTORY.createPerformanceTable(eventData);

        IMovingRoute route = eventData.getRaceData().getDefaultRoute();

        // The list position equals the control index, which find relies on.
        for (int gate = 0; gate < route.getControls().size(); gate++) {
            add(new Mark(gate, route));
        }

    }

    List<ICompetitorControlPassingInfo> getControlPassingInfo(int controlIndex) {
        return model.getControlPassingInfoList(controlIndex);
    }

    public MarkPassing find(UUID competitorId, int controlIndex) {
        // An index outside the list throws; a competitor with no passing at that mark gives null.
        return get(controlIndex).find(competitorId);
    }
}
