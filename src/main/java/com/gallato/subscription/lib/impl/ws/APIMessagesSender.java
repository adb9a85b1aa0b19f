/*
 * Turns server data into deferred user callbacks. Each send method wraps its work in an
 * IUserMessage tagged LIVE, STORED, STORED_STOPPED or LIVE_STOPPED and queues it on one
 * UserMessageThread. Listeners are therefore called when that thread delivers the message, not on
 * the caller's thread. initializeListeners must run first: it builds the type-to-controller map,
 * fetches listener lists from Subscriptions for the types it keeps, queues the stored-data begin
 * notice, and then lets each TypeController check its static information with this object as its
 * sender. sendProgress uses storedEndSent to close the stored phase only once.
 */
package com.gallato.subscription.lib.impl.ws;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionSnapped;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.subscription.lib.api.competitor.IPositionListener;
import com.gallato.subscription.lib.api.competitor.IPositionSnappedListener;
import com.gallato.subscription.lib.api.control.IControlPassingsListener;
import com.gallato.subscription.lib.api.control.IControlPointPositionListener;
import com.gallato.subscription.lib.api.route.IRoutesListener;
import com.gallato.subscription.lib.impl.IInternalStatusListener;
import com.gallato.subscription.lib.impl.Subscriptions;
import com.gallato.subscription.lib.impl.control.ControlPassings;
import com.gallato.subscription.lib.impl.gms.GMSSubscriptionsReceiver;
import com.gallato.subscription.lib.impl.io.IMessagesSender;
import com.gallato.subscription.lib.impl.io.IUserMessage;
import com.gallato.subscription.lib.impl.io.UserMessageThread;
import com.gallato.subscription.lib.impl.io.controllers.TypeController;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Responsible of sending callback messages from the server to the user, in their respective order.
 * All the messages from the server are re-directed to a user message thread, that sends them to the user when possible, so the
 * end-user always receives a message when it can be processed, making the communication asynchronous
 *
 */
public class APIMessagesSender implements IMessagesSender {

    private static final Logger LOGGER = Logger.getLogger(APIMessagesSender.class);

    private IInternalStatusListener internalStatusListener;
    /**
     * One queue for every message this class produces, including messages that TypeControllers
     * pass in through sendMessage.
     */
    private UserMessageThread userThread = new UserMessageThread();
    private Subscriptions subscriptions;
    private GMSSubscriptionsReceiver gmsSubscriptions;
    /**
     * Keyed by each controller's descriptor type. If two controllers share a type, the later one
     * in initializeListeners replaces the earlier one.
     */
    private Map<Integer, TypeController> typeControllers;

    /**
     * Each list is assigned only when its type is kept in typeControllers. The send methods read
     * these lists only when the queued message is delivered.
     */
    private List<IPositionListener> positionRawListeners;
    private List<IPositionSnappedListener> positionSnappedListeners;
    private List<IControlPointPositionListener> controlPointPositionListeners;
    private List<IControlPassingsListener> controlPassingsListeners;
    private List<IRoutesListener> routesListener;

    public APIMessagesSender(IInternalStatusListener internalStatusListener, Subscriptions subscriptions, GMSSubscriptionsReceiver gmsSubscriptions) {
        this.internalStatusListener = internalStatusListener;
        this.subscriptions = subscriptions;
        this.gmsSubscriptions = gmsSubscriptions;
        storedEndSent = false;
    }

    public void initializeListeners(List<TypeController> typeControllers) {
        this.typeControllers = new HashMap<Integer, TypeController>();
        for (TypeController typeController : typeControllers) {
            this.typeControllers.put(typeController.getDescriptor().getType(), typeController);
        }
        // Type 18 takes precedence: when it is present, the controllers for 22 and 19 are removed,
        // so the check for 19 below succeeds only when 18 is absent. The raw List cast lets the
        // untyped list from Subscriptions be viewed as the specific listener type, and no element
        // is checked here.
        if (this.typeControllers.containsKey(18)) {
            this.typeControllers.remove(Integer.valueOf(22));
            this.typeControllers.remove(Integer.valueOf(19));
            //Get the listeners we have interest in
            this.positionRawListeners = (List<IPositionListener>) (List) subscriptions.getListeners(18);
        }
        // When type 19 is still present it removes 22, so at most one of 18, 19 and 22 remains.
        if (this.typeControllers.containsKey(19)) {
            this.typeControllers.remove(Integer.valueOf(22));
            //Get the listeners we have interest in
            this.positionSnappedListeners = (List<IPositionSnappedListener>) (List) subscriptions.getListeners(19);
        }
        // Types 20, 34 and 35 remove nothing; each only fetches its listener list.
        if (this.typeControllers.containsKey(20)) {
            //Get the listeners we have interest in
            this.controlPointPositionListeners = (List<IControlPointPositionListener>) (List) subscriptions.getListeners(20);
        }
        if (this.typeControllers.containsKey(34)) {
            //Get the listeners we have interest in
            this.controlPassingsListeners = (List<IControlPassingsListener>) (List) subscriptions.getListeners(34);
        }
        if (this.typeControllers.containsKey(35)) {
            //Get the listeners we have interest in
            this.routesListener = (List<IRoutesListener>) (List) subscriptions.getListeners(35);
        }

        // This is queued ahead of sendStaticInformation, so the stored-data begin notice comes
        // before anything the controllers queue there.
        userThread.addMessage(new IUserMessage() {
            @Override
            public void sendMessage() {
                internalStatusListener.storedDataBegin();
            }

            @Override
            public UserMessageType getMessageType() {
                return UserMessageType.STORED;
            }
        });

        this.sendStaticInformation();
    }

    private void sendStaticInformation() {
        for (Integer typeControllerId : this.typeControllers.keySet()) {
            TypeController typeController = this.typeControllers.get(typeControllerId);
            // The sender is set before checkStaticInformation so that anything the controller
            // emits during that call can be queued through sendMessage.
            typeController.setMessageSender(this);
            typeController.checkStaticInformation();
        }
    }

    public List<Integer> getDataTypes() {
        // Returns a copy of the kept type keys in HashMap order, so callers cannot change
        // typeControllers through the result.
        return new ArrayList<Integer>(this.typeControllers.keySet());
    }

    public void startLive() {
        this.userThread.startLive();
    }

    public void startStored() {
        this.userThread.startStored();
    }

    /**
     * The error always goes to storedDataError; the type argument only sets the tag the user
     * thread sees.
     */
    public void sendError(final String error, final IUserMessage.UserMessageType type) {
        userThread.addMessage(new IUserMessage() {
            @Override
            public void sendMessage() {
                internalStatusListener.storedDataError(error);
            }

            @Override
            public UserMessageType getMessageType() {
                return type;
            }
        });
    }

    /**
     * The competitor is resolved immediately on the caller's thread. An unknown UUID is logged and
     * dropped. Otherwise the position is later passed to every raw-position listener.
     */
    public void sendCompetitorPosition(IRace race, UUID raceCompetitorUuid, final IPosition position) {
        final IRaceCompetitor raceObject = race.getRaceCompetitor(raceCompetitorUuid);
        if (raceObject == null) {
            LOGGER.error("Trying to send a position for the missing competitor " + raceCompetitorUuid);
            return;
        }
        userThread.addMessage(new IUserMessage() {
            @Override
            public void sendMessage() {
                for (IPositionListener positionListener : positionRawListeners) {
                    positionListener.gotPosition(raceObject, position);
                }
            }

            @Override
            public UserMessageType getMessageType() {
                return UserMessageType.LIVE;
            }
        });
    }

    /**
     * Unlike sendCompetitorPosition, an unknown competitor is dropped here without logging.
     */
    public void sendCompetitorSnappedPosition(IRace race, UUID raceCompetitorUuid, final IPositionSnapped position) {
        final IRaceCompetitor raceObject = race.getRaceCompetitor(raceCompetitorUuid);
        if (raceObject == null) {
            return;
        }
        userThread.addMessage(new IUserMessage() {
            @Override
            public void sendMessage() {
                for (IPositionSnappedListener positionSnappedListener : positionSnappedListeners) {
                    positionSnappedListener.gotPositionSnapped(raceObject, position);
                }
            }

            @Override
            public UserMessageType getMessageType() {
                return UserMessageType.LIVE;
            }
        });
    }

    /**
     * The control is looked up in the race's event, not in the race itself. controlPointNumber is
     * captured unchanged for the listeners.
     */
    public void sendControlPointPosition(IRace race, UUID controlUuid, final IPosition position, final int controlPointNumber) {
        final IControl control = race.getEvent().getControl(controlUuid);
        if (control == null) {
            return;
        }
        userThread.addMessage(new IUserMessage() {
            @Override
            public void sendMessage() {
                for (IControlPointPositionListener controlPointPositionListener : controlPointPositionListeners) {
                    controlPointPositionListener.gotControlPointPosition(control, position, controlPointNumber);
                }
            }

            @Override
            public UserMessageType getMessageType() {
                return UserMessageType.LIVE;
            }
        });
    }

    public void sendControlPassings(IRace race, UUID competitorUuid, final ControlPassings controlPassings) {
        final IRaceCompetitor raceObject = race.getRaceCompetitor(competitorUuid);
        if (raceObject == null) {
            return;
        }
        userThread.addMessage(new IUserMessage() {
            @Override
            public void sendMessage() {
                for (IControlPassingsListener controlPassingsListener : controlPassingsListeners) {
                    controlPassingsListener.gotControlPassings(raceObject, controlPassings);
                }
            }

            @Override
            public UserMessageType getMessageType() {
                return UserMessageType.LIVE;
            }
        });
    }


    /**
     * Once this is true, sendProgress ignores every later value, so the end sequence is queued at
     * most once.
     */
    private boolean storedEndSent = false;

    /**
     * Returns true only on the first call with progress of 1 or more, and only while the
     * live-delayed clock lies outside the tracking window. Every other call returns false,
     * including each call after the end has been sent.
     */
    public boolean sendProgress(IRace race, final float progress) {
        if (!storedEndSent) {
            userThread.addMessage(new IUserMessage() {
                @Override
                public void sendMessage() {
                    internalStatusListener.storedDataProgress(progress);
                }

                @Override
                public UserMessageType getMessageType() {
                    return UserMessageType.STORED;
                }
            });
            // Progress at or above 1.0 closes the stored phase: the end notice is tagged
            // STORED_STOPPED, and the flag is set so it is not queued again. For example, 0.99
            // queues only a progress notice.
            if (progress >= 1.f) {
                userThread.addMessage(new IUserMessage() {
                    @Override
                    public void sendMessage() {
                        internalStatusListener.storedDataEnd();
                    }

                    @Override
                    public UserMessageType getMessageType() {
                        return UserMessageType.STORED_STOPPED;
                    }
                });
                storedEndSent = true;
                // Moves the current UTC time back by the live delay, multiplied by 1000 to match
                // the clock's units. With a delay of 30, the check uses now minus 30000.
                long livedelaytime = TimeUtils.getUTCTime() - race.getLiveDelay() * 1000;
                // A time before tracking start or after tracking end also queues a stopped notice
                // tagged LIVE_STOPPED and returns true. A time inside the window returns false.
                if (livedelaytime < race.getTrackingStartTime() || livedelaytime > race.getTrackingEndTime()) {
                    //Just ran to the end, so we are in stored mode
                    userThread.addMessage(new IUserMessage() {
                        @Override
                        public void sendMessage() {
                            internalStatusListener.stopped();
                        }

                        @Override
                        public UserMessageType getMessageType() {
                            return UserMessageType.LIVE_STOPPED;
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets TypeControllers queue messages they build themselves on the same user thread, so these
     * messages stay in order with the ones built here.
     */
    @Override
    public void sendMessage(IUserMessage message) {
        userThread.addMessage(message);
    }    

}
