package com.gallato.androidlib.utils;

import android.os.Handler;
import android.os.Looper;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers shared by the screens.
 */
public final class Helper {

    public interface Predicate<T> {
        boolean apply(T element);
    }

    private Helper() {
    }

    /**
     * Runs the runnable at once when called on the handler's thread, else posts it there.
     */
    public static void EnsureRunOnUIThread(Handler handler, Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * A list that can be changed, holding the array's elements in order.
     */
    public static <T> List<T> arrayToList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * The elements that the predicate accepts, in order, in a list that can be changed.
     */
    public static <T> List<T> filter(T[] array, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T element : array) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * The text without its accents: "Zürich" gives "Zurich".
     */
    public static String stripAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Whole days from the first date to the second, negative when the second comes first.
     */
    public static int daysBetweenDates(LocalDate from, LocalDate to) {
        return Days.daysBetween(from, to).getDays();
    }

    public static boolean isSameDate(LocalDate date1, LocalDate date2) {
        return date1.isEqual(date2);
    }

    /**
     * A gap behind the leader: "+" and the time, e.g. "+01:05" for 65 s.
     */
    public static String formatAfter(long ms) {
        return "+" + formatTimeDisplay(ms, false);
    }

    /**
     * A duration as "mm:ss", or "h:mm:ss" from one hour on or when showHours is set.
     */
    public static String formatTimeDisplay(long ms, boolean showHours) {
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        if (hours > 0 || showHours) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }
}
