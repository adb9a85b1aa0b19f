package com.gallato.androidlib.map.model;

import org.joda.time.LocalDate;

import java.io.Serializable;

/**
 * One entry of the events or clubs list, read from the server's JSON. It travels to the races
 * screen as a Serializable extra and, in part, inside the map's RACE_DATA JSON.
 */
public class Event implements Serializable {

    public String id;
    public String database;
    public String webId;
    public String location;
    public String type;
    /**
     * Dates as "yyyy-MM-dd".
     */
    public String startTime;
    public String endTime;
    /**
     * Logo path below the root URL.
     */
    public String logo;
    public String races_url;
    /**
     * Set for password protected events: the address that trades the password for a token.
     */
    public String token_url;
    /**
     * Not from the server: lower-cased, accent-free text that the search matches.
     */
    public String searchString;

    private String name;
    private boolean clubEvent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isClubEvent() {
        return clubEvent;
    }

    public void setClubEvent(boolean clubEvent) {
        this.clubEvent = clubEvent;
    }

    /**
     * The day of startTime.
     */
    public LocalDate getStartDate() {
        return LocalDate.parse(startTime);
    }

    /**
     * Events without a database have no races to follow yet.
     */
    public boolean isDatabaseGiven() {
        return database != null && !database.isEmpty();
    }
}
