package com.gallato.androidlib.competitorinfo.models;

/**
 * The server's answer to the competitor's past races request: {"races": [...]}.
 */
public class PastRaces {
    public PastRace[] races;
}
