package com.gallato.androidlib.races;

import com.gallato.androidlib.map.model.Event;

import org.joda.time.LocalDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One race of an event's races JSON. A light copy of it is handed to the map screen as JSON.
 */
public class Race {

    /**
     * Times as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String id;
    public String name;
    public String params_url;
    public String url;
    public RaceStatus visibility;
    public String expectedStartTime;
    public List<RaceClassItem> classes_list;
    /**
     * Until this time the race's map is not published. Null when it is published already.
     */
    public String map_publication_time;

    private Event event;

    public enum RaceStatus {
        HIDDEN, ONLINE, REPLAY, OFFLINE, UPCOMING
    }

    public static class RaceClassItem {
        public String id;
        public String name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * The day of expectedStartTime.
     */
    public LocalDate getExpectedRaceStartDate() {
        return LocalDate.parse(expectedStartTime.substring(0, 10));
    }

    public Date getMapPublicationTime() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(map_publication_time);
    }
}
