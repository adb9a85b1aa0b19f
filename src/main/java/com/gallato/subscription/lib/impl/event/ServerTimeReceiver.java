/*
 * Relays server UTC time updates from the TCP data controller to each subscribed
 * IServerTimeListener, in subscription order, passing both time values through unchanged.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.subscription.lib.api.event.IServerTimeListener;
import com.gallato.subscription.lib.impl.io.TCPDataController;

import java.util.ArrayList;
import java.util.List;

public class ServerTimeReceiver implements TCPDataController.TimeListener {

    private List<IServerTimeListener> listeners;

    public ServerTimeReceiver() {
        this.listeners = new ArrayList<IServerTimeListener>();
    }

    public void subscribe(IServerTimeListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per update.
        listeners.add(listener);
    }

    public void unsubscribe(IServerTimeListener listener) {
        listeners.remove(listener);
    }

    public int getSubscribersSize() {
        return listeners.size();
    }

    @Override
    public void gotUtcTime(long time, long refTime) {
        for (IServerTimeListener tmp : listeners) {
            tmp.gotServerTime(time, refTime);
        }
    }

}
