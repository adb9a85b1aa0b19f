/*
 * Forwards sensor readings tied to an event's controls to a listener. setup builds an event-scoped
 * descriptor and a SequenceTypeController around a new receiver. The controller then calls
 * sequenceData for each message, which decodes it, resolves the source id to a control and builds
 * the reading with this receiver's SensorDataFactory before the callback.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.SensorDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.sensor.ISensorData;
import com.gallato.model.lib.impl.sensor.SensorDataFactory;
import com.gallato.subscription.lib.api.control.IControlPointSensorDataListener;
import com.gallato.subscription.lib.impl.io.controllers.SequenceTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ISequenceDataReceiver;

public class ControlSensorDataReceiver extends AbstractDataReceiver implements ISequenceDataReceiver {

    private final IEvent event;
    private final IRace race;
    private final IControlPointSensorDataListener listener;
    /**
     * Each receiver creates its own factory in the constructor, before the other fields are set.
     */
    private final SensorDataFactory sensorDataFactory;

    ControlSensorDataReceiver(IEvent event, IRace race, IControlPointSensorDataListener controlPointSensorDataListener) {
        super();
        this.sensorDataFactory = new SensorDataFactory();
        this.event = event;
        this.race = race;
        this.listener = controlPointSensorDataListener;
    }

    @Override
    public void sequenceData(DataSequenceTimeBytes sequenceTimeBytes, boolean requestActive) {
        SensorDataSequenceTime sensorDataSequenceTime = new SensorDataSequenceTime(sequenceTimeBytes);
        // The source id is looked up as a control of the event, and readings from any other source
        // are dropped without logging.
        IControl control = this.event.getControl(sensorDataSequenceTime.getSourceId());
        if (control != null) {
            // The message's time, raw payload and sensor data type go to the factory, which builds
            // the ISensorData; the message index reaches the listener unchanged.
            ISensorData sensorData = this.sensorDataFactory.createSensorData(sensorDataSequenceTime.getTime(),
                    sensorDataSequenceTime.getSensorData(), sensorDataSequenceTime.getSensorDataType());
            this.listener.gotSensorData(control, sensorData, sensorDataSequenceTime.getIndex());
        }

    }

    public static TypeController setup(IEvent event, IRace race,
            IControlPointSensorDataListener controlPointSensorDataListener, long startTime, long endTime) {
        // Event-only descriptor of the control sensor data. Unlike ControlPositionReceiver, it
        // does not pass a duplicate-removal flag.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), 24);
        ControlSensorDataReceiver controlSensorDataReceiver = new ControlSensorDataReceiver(event, race,
                controlPointSensorDataListener);
        // The controller is built the same way for every event type, and the race is used here
        // only to obtain the live time.
        return new SequenceTypeController(typeDescriptor, controlSensorDataReceiver, startTime, endTime,
                controlSensorDataReceiver.getLiveTime(race));
    }

}
