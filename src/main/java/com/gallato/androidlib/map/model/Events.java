package com.gallato.androidlib.map.model;

/**
 * The events or clubs list as the server sends it.
 */
public class Events {

    public Event[] events;
}
