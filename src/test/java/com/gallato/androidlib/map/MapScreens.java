package com.gallato.androidlib.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gallato.androidlib.App;
import com.gallato.mobile.R;
import com.gallato.mobile.Screens;
import com.gallato.mobile.events.EventsActivity;
import com.gallato.mobile.races.RacesActivity;
import com.gallato.model.lib.api.data.IPosition;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The way to the map screen as a user takes it (events list, event row, race row), and what the
 * map tests look at: the overlay frames the map's drawing thread posts.
 */
public final class MapScreens {

    private MapScreens() {
    }

    /** Runs the main looper until the condition holds (the race loads on other threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the first row of the list that shows the text, once the list shows it (scrolled down to it). */
    static void tapRow(RecyclerView list, String text) {
        idleUntil(() -> {
            if (row(list, text) == null) {
                list.scrollBy(0, list.getHeight() / 2);
            }
            return row(list, text) != null;
        });
        row(list, text).performClick();
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.INSTANCE.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The intent the races screen starts the race's map with, reached from the events list: the
     * event row, then the race row (a race of several classes opens with its open button).
     */
    static Intent raceIntent(String eventName, String raceName) {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ViewPager pager = events.findViewById(R.id.viewPager);
        tapRow((RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView(), eventName);
        Activity races = Robolectric.buildActivity(RacesActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        RecyclerView list = races.findViewById(R.id.recyclerView);
        tapRow(list, raceName);
        Intent map = shadowOf(races).getNextStartedActivity();
        if (map == null) {
            row(list, raceName).findViewById(R.id.race_start).performClick();
            map = shadowOf(races).getNextStartedActivity();
        }
        return map;
    }

    public static ActivityController<TracMapActivity> openRace(String eventName, String raceName) {
        return Robolectric.buildActivity(TracMapActivity.class, raceIntent(eventName, raceName)).setup();
    }

    /** Waits for the race to load and the overlay to draw it. */
    static void awaitDrawn(TracMapActivity activity) throws InterruptedException {
        idleUntil(() -> App.getApiTimer() != null && activity.surfaceView != null && activity.surfaceView.registeredDrawableComponentsCount() > 2);
        // the camera is on the race and the data has arrived
        idleUntil(() -> activity.map.getCameraPosition().target.latitude != 0
                && App.getEventData().getCompetitorList().stream().anyMatch(c -> c.getGPSDataSet().getCurrentPos() != null)
                && activity.findViewById(R.id.progressLoader).getVisibility() == View.GONE);
        // and the map's first tick has sized and placed the overlay (until then it draws it all in a corner):
        // a competitor is drawn where the map puts it
        idleUntil(() -> {
            Bitmap frame = awaitFrame(activity);
            long time = App.getApiTimer().getCurrentTime();
            return App.getEventData().getCompetitorList().stream().map(c -> c.getGPS(time))
                    .anyMatch(p -> p != null && drawnNear(frame, screenPoint(activity, p), 8));
        });
    }

    /** Waits for a frame drawn from now on (asked for as a camera move asks, if the timer is stopped). */
    static Bitmap awaitFrame(TracMapActivity activity) {
        for (int i = 0; i < 2; i++) {
            int frames = holder(activity).frames();
            activity.surfaceView.refresh(true);
            idleUntil(() -> holder(activity).frames() > frames);
        }
        return holder(activity).frame();
    }

    static ShadowBitmapSurfaceView.BitmapSurfaceHolder holder(TracMapActivity activity) {
        return ((ShadowBitmapSurfaceView) Shadow.extract(activity.surfaceView)).getBitmapHolder();
    }

    /** Where the map puts the position on the overlay. */
    static Point screenPoint(TracMapActivity activity, IPosition position) {
        return activity.map.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(position.getLatitude(), position.getLongitude()));
    }

    /** Whether the frame has drawn pixels within radius of the point. */
    static boolean drawnNear(Bitmap frame, Point p, int radius) {
        for (int x = Math.max(0, p.x - radius); x < Math.min(frame.getWidth(), p.x + radius); x++) {
            for (int y = Math.max(0, p.y - radius); y < Math.min(frame.getHeight(), p.y + radius); y++) {
                if ((frame.getPixel(x, y) >>> 24) > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
