package com.gallato.androidlib.races;

import java.util.List;

/**
 * The races JSON of an event: the event, its sponsor banners and its races.
 */
public class Races {

    public EventInfo event;
    public List<Banner> banners;
    public Race[] races;
}
