/*
 * Keeps, for each type descriptor, a list of live-data listeners. setListener creates a
 * descriptor's list on first use and appends to it. clearListener removes one listener and drops
 * the descriptor once its list is empty, so these methods never leave a descriptor mapped to an
 * empty list.
 */
package com.gallato.dataflow.lib.prov.live.provider;

import com.gallato.dataflow.lib.api.live.ILiveDataListener;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Subscriptions {
    public static class NotSet extends SubscriptionException {
        public NotSet(TypeDescriptor type) {
            super("Subscription not set: " + type);
        }
    }
    public static class AlreadySet extends SubscriptionException {
        public AlreadySet(TypeDescriptor type) {
            super("Subscription already set: " + type);
        }
    }
    public static class SubscriptionException extends Exception {
        public SubscriptionException() { }
        public SubscriptionException(String message) {
            super(message);
        }            
    }

    private Map<TypeDescriptor,List<ILiveDataListener>> subs = new HashMap<TypeDescriptor,List<ILiveDataListener>>();

    public Subscriptions() { }

    public void setListener(TypeDescriptor type, ILiveDataListener object) {
        List<ILiveDataListener> listener_list = subs.get(type);
        
        // The first listener for a descriptor creates its list. Adding the same listener twice
        // stores it twice, because the list does not check for duplicates.
        if(listener_list == null) {
            listener_list = new ArrayList<ILiveDataListener>();
            subs.put(type, listener_list);
        }
        
        listener_list.add(object); // allow more than one listener per descriptor
    }

    /**
     * Removes only the first occurrence of the listener, and a listener not in the list is ignored
     * rather than reported. Returns false when no listeners are left and the descriptor was
     * removed, true otherwise. Throws NotSet only when the descriptor has no list at all.
     */
    public boolean clearListener(TypeDescriptor type, ILiveDataListener object) throws NotSet {
        List<ILiveDataListener> listener_list = subs.get(type);
        
        if(listener_list == null)
            throw new NotSet(type);
        else
            listener_list.remove(object);
        
        // Clean hash map
        if(listener_list.isEmpty()) {
            subs.remove(type);
            return false;
        }
        else
            return true;   // other listeners remain
    }

    /**
     * Returns the stored list itself, or null when no one listens to the descriptor.
     */
    public List<ILiveDataListener> getListener(TypeDescriptor type) {
        return subs.get(type);
    }

    /**
     * The key set is a view of the map, so it changes as listeners are set or cleared.
     */
    public Set<TypeDescriptor> getSubscriptions() { return subs.keySet(); }

    public void clear() { subs.clear(); }

    public boolean isEmpty() { return subs.isEmpty(); }
}
