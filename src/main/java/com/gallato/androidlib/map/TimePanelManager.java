package com.gallato.androidlib.map;

import android.widget.TextView;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiTimer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the race clock on the map: the timer's time of day in the race's time zone, and "LIVE"
 * while the timer follows the live race.
 */
public class TimePanelManager {

    /** The timer mode that follows the live race. */
    private static final int LIVE_MODE = 1;

    private final TextView raceTimeText;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);

    public TimePanelManager(TracMapActivity activity) {
        raceTimeText = activity.findViewById(R.id.race_time);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void updateRaceTimeText() {
        ApiTimer timer = App.getApiTimer();
        if (timer == null || raceTimeText == null) {
            return;
        }
        // The time zone offset is in milliseconds; the clock is UTC.
        String text = timeFormat.format(new Date(timer.getCurrentTime() + timer.getTimeZone()));
        raceTimeText.setText(timer.getTimerMode() == LIVE_MODE ? text + " " + raceTimeText.getContext().getString(R.string.map_live) : text);
    }
}
