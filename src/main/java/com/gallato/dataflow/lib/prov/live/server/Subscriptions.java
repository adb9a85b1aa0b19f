/*
 * Tracks which objects are subscribed to each type descriptor and reports changes to the
 * registered ISubscriptionInfo callbacks. Each descriptor with at least one subscriber owns one
 * handle from a HandleSet, and all its subscribers share it. The handle is taken when the first
 * object subscribes and freed when the last one leaves. addObject, removeObject and removeAll keep
 * the map, the handles and the callbacks in step: every added or removed object is reported,
 * someSubscriptions fires on the first subscriber and noSubscriptions fires after the last.
 */
package com.gallato.dataflow.lib.prov.live.server;

import com.gallato.dataflow.lib.api.live.server.ISubscriptionInfo;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.util.lib.api.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Subscriptions<T> {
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

    /**
     * Per-descriptor record: the handle stays fixed for the entry's life while the set of objects
     * grows and shrinks.
     */
    static public class Entry<T> {
        public final int handle;
        public final Set<T> objects;
        
        public Entry(short handle) {
            this.handle = handle;
            objects = new HashSet<T>();
        }
    }

    private final Map<TypeDescriptor,Entry<T>> subs        = new HashMap<TypeDescriptor,Entry<T>>();
    private final Set<ISubscriptionInfo> info_callbacks    = new HashSet<ISubscriptionInfo>();

    private final HandleSet handleSet = new HandleSet();

    public Subscriptions() { }
    
    public void addSubscriptionInfo(final ISubscriptionInfo callback) {
        info_callbacks.add(callback);
    }

    public void removeSubscriptionInfo(final ISubscriptionInfo callback) {
        info_callbacks.remove(callback);
    }

    /**
     * Returns the descriptor's handle, so a second object subscribing to the same descriptor gets
     * the same handle as the first. Throws AlreadySet, without notifying anyone, if this object is
     * already subscribed.
     */
    public int addObject(final TypeDescriptor type, T object) throws AlreadySet {
        Entry<T> entry = subs.get(type);
        
        if(entry != null && entry.objects.contains(object))
            throw new AlreadySet(type);
        
        if(entry == null) {
            // The handle is the lowest free one, narrowed to short to suit the Entry constructor.
            entry = new Entry<T>((short)handleSet.newHandle());
            subs.put(type, entry);
        }
        
        entry.objects.add(object);
        
        for (ISubscriptionInfo callback : info_callbacks) {
            // Callbacks receive the object's hashCode, not the object itself.
            callback.addedSubscription(type, object.hashCode());
        }
        
        if(entry.objects.size() == 1) {
            // Subscription became 1. Notify
            for (ISubscriptionInfo callback : info_callbacks) {
                callback.someSubscriptions(type);
            }
        }
        return entry.handle;
    }

    /**
     * Throws NotSet, without notifying anyone, when the descriptor has no entry or the object is
     * not in it.
     */
    public void removeObject(final TypeDescriptor type, T object) throws NotSet {
        Entry<T> entry = subs.get(type);
        
        if(entry == null || !entry.objects.contains(object))
            throw new NotSet(type);

        entry.objects.remove(object);
        
        for (ISubscriptionInfo callback : info_callbacks) {
            callback.removedSubscription(type, object.hashCode());
        }
        
        if(entry.objects.isEmpty()) {
            // The handle is released before the entry is dropped, so the next new descriptor may
            // be given this same number.
            handleSet.freeHandle(entry.handle);
            
            subs.remove(type);
            
            for (ISubscriptionInfo callback : info_callbacks) {
                // All objects removed, notify
                callback.noSubscriptions(type);
            }
        }
    }

    /**
     * Returns the live entry or null. A caller that changes its object set directly skips the
     * callbacks and the handle bookkeeping.
     */
    public Entry<T> getObjects(TypeDescriptor type) {
        return subs.get(type);
    }
    
    /**
     * Unsubscribes the object from every descriptor that holds it, with the same notifications and
     * cleanup as removeObject. Descriptors that do not hold it are left alone.
     */
    public void removeAll(T object) {
        Iterator<Map.Entry<TypeDescriptor,Entry<T>>> iterator = subs.entrySet().iterator();
        
        while(iterator.hasNext()) {
            Map.Entry<TypeDescriptor,Entry<T>> pair = iterator.next();
            
            final TypeDescriptor type = pair.getKey();
            final Entry<T> entry = pair.getValue();

            if(entry.objects.remove(object)) {
                for (ISubscriptionInfo callback : info_callbacks) {
                    callback.removedSubscription(type, object.hashCode());
                }
                if(entry.objects.isEmpty()) {
                    handleSet.freeHandle(entry.handle);
                    // Removing through the iterator keeps the entrySet loop valid; calling
                    // subs.remove here would make the HashMap iterator throw
                    // ConcurrentModificationException.
                    iterator.remove();
                    for (ISubscriptionInfo callback : info_callbacks) {
                        // All objects removed, notify
                        callback.noSubscriptions(type);
                    }
                }
            }
        }    
    }

    @Override
    public String toString() {
        if(subs.isEmpty()) 
            return "No subscriptions";

        String s = new String();
        boolean first = true;
        for (Map.Entry<TypeDescriptor,Entry<T>> pair : subs.entrySet()) {
            if(!first)
                s += "\n";
            first = false;
            Entry<T> entry = pair.getValue();
            // Each descriptor is printed with its handle in parentheses, followed by an indented
            // line of its objects separated by commas.
            s += pair.getKey() + " (" + entry.handle + ")\n  " + StringUtils.merge(entry.objects, ",");
        }
        return s;
    }
}
