package com.gallato.androidlib.competitorinfo.models;

import com.gallato.androidlib.App;
import com.gallato.androidlib.utils.Helper;

import org.joda.time.LocalDate;

/**
 * One of the competitor's past races as the server sends it: the race name, its day
 * ("yyyy-MM-dd"), the competitor's rank in a class of ClassSize and its time after the class
 * winner in seconds.
 */
public class PastRace {
    public String RaceName;
    public String RaceDate;
    public int Rank;
    public int ClassSize;
    public long After;

    public String getRaceMonthAndDay() {
        return LocalDate.parse(RaceDate).toString("d MMM", App.DEFAULT_LOCALE);
    }

    public String getRaceYear() {
        return LocalDate.parse(RaceDate).toString("yyyy", App.DEFAULT_LOCALE);
    }

    /**
     * Same form as the current race's positions, e.g. "#3/12".
     */
    public String getFormattedPosition() {
        return String.format(App.DEFAULT_LOCALE, "#%d/%d", Rank, ClassSize);
    }

    public String getFormattedAfter() {
        return Helper.formatAfter(After * 1000);
    }
}
