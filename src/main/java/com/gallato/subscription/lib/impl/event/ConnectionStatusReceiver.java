/*
 * Fans live-connection and stored-data status changes out to every subscribed
 * IConnectionStatusListener. Each internal status callback builds a fresh event for each listener,
 * with that listener as the event source, and calls the matching gotLiveDataEvent or
 * gotStoredDataEvent; stopped instead passes the object given at construction. Listeners are held
 * in a CopyOnWriteArrayList, so subscribe and unsubscribe may run during a notification loop,
 * which keeps iterating its earlier snapshot and does not see the change.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.subscription.lib.api.event.IConnectionStatusListener;
import com.gallato.subscription.lib.api.event.ILiveDataEvent;
import com.gallato.subscription.lib.api.event.IStoredDataEvent;
import com.gallato.subscription.lib.impl.IInternalStatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionStatusReceiver implements IInternalStatusListener {

    private List<IConnectionStatusListener> listeners;
    /**
     * Passed unchanged to every listener's stopped callback.
     */
    private final Object subscribedObject;

    public ConnectionStatusReceiver(Object subscribedObject) {
        this.subscribedObject = subscribedObject;
        this.listeners = new CopyOnWriteArrayList<IConnectionStatusListener>();
    }

    public void subscribe(IConnectionStatusListener listener) {
        // The list keeps duplicates, so a listener added twice is notified twice; remove drops
        // only one occurrence.
        this.listeners.add(listener);
    }

    public void unsubscribe(IConnectionStatusListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void liveDataConnected() {
        for (IConnectionStatusListener tmp : listeners) {
            // One new event per listener; its source is the listener itself rather than this
            // receiver.
            tmp.gotLiveDataEvent(new LiveDataEvent(tmp, ILiveDataEvent.StatusType.Connected));
        }
    }

    @Override
    public void liveDataDisconnected() {
        for (IConnectionStatusListener tmp : listeners) {
            tmp.gotLiveDataEvent(new LiveDataEvent(tmp, ILiveDataEvent.StatusType.Disconnected));
        }
    }

    @Override
    public void liveDataConnectError(String error) {
        for (IConnectionStatusListener tmp : listeners) {
            // The String constructor sets the Error status and stores the message.
            tmp.gotLiveDataEvent(new LiveDataEvent(tmp, error));
        }
    }

    @Override
    public void storedDataBegin() {
        for (IConnectionStatusListener tmp : listeners) {
            tmp.gotStoredDataEvent(new StoredDataEvent(tmp, IStoredDataEvent.Type.Begin));
        }
    }

    @Override
    public void storedDataEnd() {
        for (IConnectionStatusListener tmp : listeners) {
            tmp.gotStoredDataEvent(new StoredDataEvent(tmp, IStoredDataEvent.Type.End));
        }
    }

    @Override
    public void storedDataProgress(float progress) {
        for (IConnectionStatusListener tmp : listeners) {
            // The progress value is passed through as given, with no range check here.
            tmp.gotStoredDataEvent(new StoredDataEvent(tmp, progress));
        }
    }

    @Override
    public void storedDataError(String error) {
        for (IConnectionStatusListener tmp : listeners) {
            tmp.gotStoredDataEvent(new StoredDataEvent(tmp, error));
        }
    }

    @Override
    public void stopped() {
        for (IConnectionStatusListener tmp : listeners) {
            tmp.stopped(subscribedObject);
        }
    }
}
