package com.gallato.androidlib.map.model;

import java.util.UUID;

/**
 * What TracMapActivity keeps across a restart (saved as Gson JSON).
 */
public class MapActivityState {
    public long timerClockValue;
    public int timerMode;
    public boolean timerRunning;
    public int timerSpeed;
    public UUID followedCompetitorMarkerId;
    public boolean autoProducerRunning;
}
