package com.gallato.androidlib;

import android.app.Application;
import android.content.res.Resources;

import com.gallato.androidlib.api.ApiTimer;
import com.gallato.androidlib.races.Race;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.model.lib.api.ModelLocator;

import org.piwik.sdk.Tracker;

import java.util.Locale;
import java.util.Map;

/**
 * The application. It holds what the screens share: the data of the race on the map, its timer,
 * the competitors' pictures and the analytics tracker.
 */
public class App extends Application {

    /**
     * Locale of texts that are not shown in the user's language, such as numbers and searches.
     */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * The application's resources, for code that has no Context. Set when the application starts.
     */
    public static Resources RESOURCES;

    private static final String PIWIK_URL = "https://www.racetracker.example/piwik.php";
    private static final int PIWIK_SITE_ID = 1;

    private static App instance;
    private static IEventData eventData;
    private static String currentRaceId;
    private static Race debugRaceData;
    private static Map<String, String> imageMap;

    private Tracker piwikTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RESOURCES = getResources();
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The data of the race on the map, or null while none is loaded.
     */
    public static IEventData getEventData() {
        return eventData;
    }

    public static void setEventData(IEventData data) {
        eventData = data;
    }

    /**
     * The timer of the race on the map; the race initialization makes it an ApiTimer.
     */
    public static ApiTimer getApiTimer() {
        return eventData == null ? null : (ApiTimer) eventData.getTimer();
    }

    /**
     * Stops the data of the race on the map and forgets it, with the model read for it (the next
     * race of the same event is read with its own competitors only).
     */
    public static void closeEventData() {
        if (eventData != null) {
            eventData.stop();
            eventData = null;
        }
        ModelLocator.getEventFactory().deleteCache();
    }

    public static void setCurrentRaceId(String raceId) {
        currentRaceId = raceId;
    }

    /**
     * The race on the map, for log messages.
     */
    public static Race getDebugRaceData() {
        return debugRaceData;
    }

    public static void setDebugRaceData(Race race) {
        debugRaceData = race;
    }

    /**
     * Picture address of each competitor that has one, by competitor id.
     */
    public static Map<String, String> getImageMap() {
        return imageMap;
    }

    public static void setImageMap(Map<String, String> map) {
        imageMap = map;
    }

    public synchronized Tracker getPiwikTracker() {
        if (piwikTracker == null) {
            piwikTracker = new Tracker(PIWIK_URL, PIWIK_SITE_ID);
        }
        return piwikTracker;
    }
}
