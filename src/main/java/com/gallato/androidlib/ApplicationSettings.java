package com.gallato.androidlib;

/**
 * Fixed settings of the screens: refresh intervals, timeouts and limits.
 */
public final class ApplicationSettings {

    /**
     * How often the races list reloads while its event runs.
     */
    public static final int RACES_REFRESH_INTERVAL_SECONDS = 30;

    /**
     * How often the timer updates the wind estimators and the result lists.
     */
    public static final long API_TIMER_WIND_REFRESH_INTERVAL_MS = 5000;
    public static final long API_TIMER_RESULTS_REFRESH_INTERVAL_MS = 1000;

    public static final long LEADERBOARD_REFRESH_INTERVAL_MS = 1000;

    /**
     * Holding the progress footer this long toggles course laying mode, confirmed by a vibration.
     */
    public static final long COURSE_LAYING_LONG_PRESS_MS = 1000;
    public static final long COURSE_LAYING_MODE_VIBRATOR_DURATION_MS = 100;

    /**
     * The replay controls hide after this long without a touch.
     */
    public static final long REPLAY_CONTROL_CLOSE_TIMEOUT_MS = 5000;

    /**
     * Share of one replay step (speedup x timer delay) within which a leg time just ahead of a
     * replay running backward is skipped.
     */
    public static final double REPLAY_CONTROL_LEG_TIME_NAVIGATION_OFFSET_FACTOR = 0.5;

    /**
     * The leading boats that are selected by default.
     */
    public static final int DEFAULT_TOP_BOAT_SELECTION = 10;

    private ApplicationSettings() {
    }
}
