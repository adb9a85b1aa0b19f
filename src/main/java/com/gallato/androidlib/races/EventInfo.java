package com.gallato.androidlib.races;

/**
 * The event part of the races JSON. Dates as "yyyy-MM-dd".
 */
public class EventInfo {

    public String id;
    public String name;
    public String database;
    public String starttime;
    public String endtime;
    public String type;
    /**
     * Whether races of this event can be subscribed for push notifications.
     */
    public boolean enable_notifier;
    public String notifier_client_name;
    /**
     * Base address of the subscriptions: POST base.json subscribes, DELETE base/id.json ends one.
     */
    public String subscriber_service;
}
