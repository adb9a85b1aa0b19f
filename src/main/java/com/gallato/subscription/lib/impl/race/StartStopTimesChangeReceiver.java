/*
 * Builds its own latest-type controller for one race, keyed by the event id, the race id and type
 * 36, and registers itself as that controller's receiver. Each record the controller delivers is
 * decoded into DataStartStopTimes and passed with the race to the one listener.
 */
package com.gallato.subscription.lib.impl.race;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.api.race.IRaceStartStopTimesChangeListener;
import com.gallato.subscription.lib.impl.gms.AbstractOnlineDataGMSReceiver;
import com.gallato.subscription.lib.impl.io.controllers.LatestTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.ILatestDataReceiver;

/**
 * Hands the tracking start/stop times of one race (the latest value of type 36) to one listener.
 */
public class StartStopTimesChangeReceiver extends AbstractOnlineDataGMSReceiver implements ILatestDataReceiver {

    private final IRace race;
    private final IRaceStartStopTimesChangeListener listener;
    private final TypeController typeController;

    public StartStopTimesChangeReceiver(IEvent event, IRace race, IRaceStartStopTimesChangeListener listener) {
        super();
        this.race = race;
        this.listener = listener;
        // The race and listener are assigned above before this receiver is handed to the
        // controller, so both are set by the time the controller calls latestData.
        this.typeController = new LatestTypeController(new TypeDescriptor(event.getId(), race.getId(), 36), this);
    }

    @Override
    public void latestData(DataLatestBytes latestBytes, boolean live) {
        this.listener.gotTrackingStartStopTime(this.race, new DataStartStopTimes(latestBytes));
    }

    @Override
    public TypeController getTypeController() {
        // Returns the same controller, built in the constructor, on every call.
        return this.typeController;
    }

    @Override
    public Object getListener() {
        return this.listener;
    }
}
