package com.gallato.androidlib.competitorinfo.models;

/**
 * One row of the "This race" tab: a control of the competitor's route, its rank there as
 * "#rank/classSize" and its time after the class leader.
 */
public class CurrentRaceData {

    private final boolean gate;
    private final String markName;
    private final String position;
    private final String after;

    public CurrentRaceData(boolean gate, String markName, String position, String after) {
        this.gate = gate;
        this.markName = markName;
        this.position = position;
        this.after = after;
    }

    public boolean isGate() {
        return gate;
    }

    public String getMarkName() {
        return markName;
    }

    public String getPosition() {
        return position;
    }

    public String getAfter() {
        return after;
    }
}
