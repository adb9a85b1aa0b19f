/*
 * Turns sequence messages of sensor readings into ISensorData for the race's competitors. setup
 * builds the receiver and a SequenceTypeController for the event's type 23 over a start/end time
 * window. Each incoming message is decoded, matched to a competitor by its source id and converted
 * by the factory before the listener is called.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.SensorDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.impl.sensor.SensorDataFactory;
import com.gallato.subscription.lib.api.competitor.ICompetitorSensorDataListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;

/**
 * Converts sensor-data sequence messages into ISensorData for the race's competitors. Messages
 * whose source id matches no competitor of the race are dropped.
 */
public class CompetitorSensorDataReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {

    private final IRace race;
    private final ICompetitorSensorDataListener listener;
    private final SensorDataFactory sensorDataFactory;

    CompetitorSensorDataReceiver(IRace race, ICompetitorSensorDataListener listener) {
        super();
        // One factory per receiver, reused for every message it converts.
        this.sensorDataFactory = new SensorDataFactory();
        this.race = race;
        this.listener = listener;
    }

    @Override
    public void sequenceData(DataSequenceTimeBytes sequenceTimeBytes, boolean requestActive) {
        SensorDataSequenceTime data = new SensorDataSequenceTime(sequenceTimeBytes);
        // The source id is looked up in this race only, so readings of competitors of other races
        // of the event are not delivered.
        IRaceCompetitor competitor = this.race.getRaceCompetitor(data.getSourceId());
        if (competitor != null) {
            // The factory gets the message time, the raw sensor payload and its sensor type;
            // requestActive plays no part.
            this.listener.gotSensorData(competitor,
                    this.sensorDataFactory.createSensorData(data.getTime(), data.getSensorData(), data.getSensorDataType()));
        }
    }

    public static TypeController setup(IEvent event, IRace race, ICompetitorSensorDataListener sensorDataListener,
            long startTime, long endTime) {
        // The descriptor is keyed by the event id alone; restriction to the race comes only from
        // the competitor lookup.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), 23);
        CompetitorSensorDataReceiver receiver = new CompetitorSensorDataReceiver(race, sensorDataListener);
        // The controller covers startTime to endTime and takes the live time the inherited
        // getLiveTime derives from the race.
        return new SequenceTypeController(typeDescriptor, receiver, startTime, endTime, receiver.getLiveTime(race));
    }
}
