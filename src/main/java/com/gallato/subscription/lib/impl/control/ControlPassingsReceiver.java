/*
 * Turns the latest control-passed data for one race into listener callbacks. setup builds a type
 * descriptor for the event and race, wraps a new receiver in a LatestTypeController and returns
 * that controller. The controller then calls latestData, which decodes the bytes, finds the
 * competitor in the race and applies the class filter. It then hands the listener a
 * ControlPassings built by the static passings method, which callers can also use directly on any
 * decoded message.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataControlsPassed;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.impl.io.controllers.LatestTypeController;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.subscription.lib.impl.io.receivers.AbstractDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.ILatestDataReceiver;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ControlPassingsReceiver extends AbstractDataReceiver implements ILatestDataReceiver {

    private static final Logger LOGGER = Logger.getLogger(ControlPassingsReceiver.class);

    private final IEvent event;
    private final IRace race;
    private final UUID[] classId;
    private final IControlPassingsListener listener;

    /**
     * The constructor is package-private, so code outside the package gets an instance only
     * through setup; classId is stored as given and passed to the class filter for each message.
     */
    ControlPassingsReceiver(IEvent event, IRace race, UUID[] classId, IControlPassingsListener listener) {
        super();
        this.event = event;
        this.race = race;
        this.classId = classId;
        this.listener = listener;
    }

    @Override
    public void latestData(DataLatestBytes latestBytes, boolean requestActive) {
        DataControlsPassed dataControlsPassed = new DataControlsPassed(latestBytes);
        // The message identifier names a race competitor. A message is dropped without a log entry
        // when the race does not know that competitor or isAllowedByClass rejects it for classId.
        IRaceCompetitor competitor = this.race.getRaceCompetitor(dataControlsPassed.getIdentifier());
        if (competitor != null && isAllowedByClass(classId, competitor)) {
            listener.gotControlPassings(competitor, passings(this.event, dataControlsPassed));
        }
    }

    /**
     * The passings of the message as ControlPassings, in the message's order.
     */
    public static ControlPassings passings(IEvent event, DataControlsPassed dataControlsPassed) {
        List<DataControlsPassed.Entry> entries = dataControlsPassed.getMarks();
        List<IControlPassing> passings = new ArrayList<IControlPassing>(entries.size());
        for (DataControlsPassed.Entry entry : entries) {
            IControl control = event.getControl(entry.getControlPoint());
            // An entry whose control point the event cannot resolve is logged and skipped, so the
            // result can hold fewer passings than the message had marks, possibly none.
            if (control != null) {
                passings.add(new ControlPassing(entry.getTimestamp(), control));
            } else {
                LOGGER.error("The control passing is not possible because the control doesn't exist: "
                        + entry.getControlPoint());
            }
        }
        return new ControlPassings(passings);
    }

    public static TypeController setup(IEvent event, IRace race, UUID[] classId,
            IControlPassingsListener contolPassingsListener) {
        // The descriptor is scoped to both the event and the race, with type code 34.
        TypeDescriptor typeDescriptor = new TypeDescriptor(event.getId(), race.getId(), 34);
        ControlPassingsReceiver controlPassingsReceiver = new ControlPassingsReceiver(event, race, classId,
                contolPassingsListener);
        return new LatestTypeController(typeDescriptor, controlPassingsReceiver);
    }

}
