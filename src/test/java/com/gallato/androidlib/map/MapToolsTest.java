/*
 * Tests the map screen's tools. Before each test, the live sailing race "Harbour Sprint" is opened
 * through the events and races screens and waited on until it is drawn. The tools covered are the
 * leaderboard with its sorting, home and selection handling, speed readout and subscription bells,
 * plus preferences, course laying, the wind and leader-line overlays, the auto producer, and the
 * speed and leg analyses on the "Forest Sprint" orienteering race. Helpers drive the toolbar menu,
 * popup menus and raw touches, and read leaderboard rows as text. App's shared ApiTimer and event
 * data give the expected values. Tests that reopen a race replace both the controller and activity
 * fields, so close() always takes down the current one.
 */
package com.gallato.androidlib.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.ActionMenuView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.gallato.androidlib.App;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.leaderline.ILeaderLine;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.wind.lib.api.IWindDirectionEstimator;
import com.gallato.wind.lib.api.WindAttachments;
import com.gallato.androidlib.map.autoproduce.AutoProducer;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.preferences.PreferencesActivity;
import com.gallato.mobile.R;
import com.gallato.mobile.Screens;
import com.gallato.model.lib.api.data.IPosition;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.gallato.androidlib.map.MapScreenTest.markers;
import static com.gallato.androidlib.map.MapScreens.awaitDrawn;
import static com.gallato.androidlib.map.MapScreens.awaitFrame;
import static com.gallato.androidlib.map.MapScreens.drawnNear;
import static com.gallato.androidlib.map.MapScreens.idleUntil;
import static com.gallato.androidlib.map.MapScreens.openRace;
import static com.gallato.androidlib.map.MapScreens.screenPoint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's tools, on the live sailing race opened from the races screen (and the orienteering
 * replay's analyses).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowBitmapSurfaceView.class)
public class MapToolsTest {

    /**
     * Replaced whenever a test reopens a race, with activity kept in step, so close() and later
     * helpers act on the current screen.
     */
    private ActivityController<TracMapActivity> controller;
    private TracMapActivity activity;

    @Before
    public void open() throws Exception {
        StandInServer.start();
        // Every test starts on the live sailing race with its four boats.
        controller = openRace("Fjord Week", "Harbour Sprint");
        activity = controller.get();
        awaitDrawn(activity);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Toolbar items appear only once the race has loaded, so this waits for the item to be visible
     * before triggering it. It then idles so the action's posted work runs.
     */
    private void menu(int id) {
        Menu menu = ((ActionMenuView) activity.findViewById(R.id.map_toolbar_menu)).getMenu();
        idleUntil(() -> menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the latest popup's click listener directly with the item. A popup must already have
     * been shown, or getLatestPopupMenu returns nothing to click.
     */
    private static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The leaderboard's competitor rows: rank, name, short name, as shown. */
    private List<List<String>> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<List<String>> rows = new ArrayList<>();
        for (List<String> row : Screens.INSTANCE.rows(list)) {
            if (row.size() >= 3) {
                rows.add(row);
            }
        }
        return rows;
    }

    private CompetitorMarker marker(String name) throws Exception {
        // get() throws NoSuchElementException if no competitor has this name.
        return markers(activity).stream().filter(m -> m.getCompetitor().getName().equals(name)).findFirst().get();
    }

    /** The leaderboard row that shows the text. */
    private View row(String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.INSTANCE.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Down and up at the same point, 50 ms apart in event time, count as a tap rather than a long
     * press.
     */
    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leaderboardListsTheClassInRankOrderSortsByColumnAndFollowsTheRace() throws Exception {
        menu(R.id.open_leaderboard_menu);
        // Four boats, with ranks 1 to 4 in row order.
        idleUntil(() -> rows().size() == 4);
        List<List<String>> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(String.valueOf(i + 1), rows.get(i).get(0));
        }
        // The leader's fourth cell carries the "DTF:" label.
        assertTrue(rows.get(0).toString(), rows.get(0).get(3).contains("DTF:"));

        activity.findViewById(R.id.leaderboard_sort_by).performClick();
        // Sort by name, then descending. Dolphin first and Aurora last shows both choices took
        // effect.
        choose(R.id.sort_by_name);
        choose(R.id.sort_descending);
        idleUntil(() -> rows().get(0).contains("Dolphin") && rows().get(3).contains("Aurora"));

        // The race is live, so the leader's data cell must change while the looper runs. This
        // shows the board follows the race.
        String data = rows().get(0).get(3);
        idleUntil(() -> !rows().get(0).get(3).equals(data));
    }

    /** Each boat's SOG is the speed its positions move at, in knots as the race asks. */
    @Test
    public void homeClosesTheLeaderboardAndThenLeavesTheRace() {
        menu(R.id.open_leaderboard_menu);
        // Opening the leaderboard locks its drawer open on the right.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, activity.leaderBoard.getDrawerLockMode(Gravity.RIGHT));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The first home only unlocks the drawer. An unchanged count of shown dialogs proves no
        // leave-race dialog opened.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNotEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, activity.leaderBoard.getDrawerLockMode(Gravity.RIGHT));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // With the drawer no longer locked open, home asks to leave, and confirming finishes the
        // activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leaderboardShowsTheSpeedTheBoatsSail() {
        menu(R.id.open_leaderboard_menu);
        ApiTimer timer = App.getApiTimer();
        // The timer is stopped and set to one minute after the start in replay mode, so the
        // positions and the speeds shown stay fixed while they are compared.
        timer.stopTimer();
        // a minute after the gun every boat sails its first board
        long time = timer.getRaceStartTime() + 60000;
        timer.setClockTime(time);
        timer.setTimerModeReplay();
        // Waits until all four rows show a SOG starting with a non-zero digit, so every boat is
        // moving.
        idleUntil(() -> rows().size() == 4 && rows().stream().allMatch(r -> r.get(3).matches(".*SOG: [1-9].*")));
        IMapProj proj = App.getEventData().getMapProj();
        for (List<String> row : rows()) {
            IMovingCompetitor boat = App.getEventData().getCompetitorList().stream().filter(c -> row.contains(c.getName())).findFirst().get();
            ICoordinate a = proj.geoToProj(boat.getGPS(time - 5000));
            ICoordinate b = proj.geoToProj(boat.getGPS(time));
            // Distance between projected positions 5 s apart, treating projected units as metres,
            // divided by 5 gives m/s. Times 3.6 gives km/h, and divided by 1.852 gives knots.
            // Example: 25 m in 5 s is 5 m/s, 18 km/h, about 9.72 knots.
            double knots = Math.hypot(b.getX() - a.getX(), b.getY() - a.getY()) / 5 * 3.6 / 1.852;
            // The number after "SOG: " must be within a tenth of the computed speed.
            assertEquals(row.toString(), knots, Double.parseDouble(row.get(3).replaceAll(".*SOG: ([\\d.]+).*", "$1")), knots / 10);
        }
    }

    @Test
    public void selectionIsMarkedFollowedAndKeptPerRace() throws Exception {
        CompetitorMarker boat = marker("Aurora");
        IPosition position = boat.getPosition(App.getApiTimer().getCurrentTime(), true);
        Point p = screenPoint(activity, position);
        View mapView = activity.findViewById(R.id.map_view);
        // Tapping the boat's screen point on the map view selects it.
        tap(mapView, p.x, p.y);
        // followed: the camera centres on the boat at every tick
        idleUntil(() -> Math.abs(activity.map.getCameraPosition().target.latitude - boat.getPosition(App.getApiTimer().getCurrentTime(), true).getLatitude()) < 1e-4);

        menu(R.id.open_leaderboard_menu);
        idleUntil(() -> rows().size() == 4);
        // After Dolphin's selector is clicked, Dolphin is not selected and Cormorant is.
        row("Dolphin").findViewById(R.id.competitorSelector).performClick();
        assertFalse(marker("Dolphin").isSelected());
        assertTrue(marker("Cormorant").isSelected());

        // kept per race: the race opens again with Dolphin not selected
        controller.pause().stop().destroy();
        controller = openRace("Fjord Week", "Harbour Sprint");
        activity = controller.get();
        awaitDrawn(activity);
        assertFalse(marker("Dolphin").isSelected());
        assertTrue(marker("Cormorant").isSelected());
    }

    @Test
    public void preferencesChangeTheMapAndAreKept() throws Exception {
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.map.getMapType());
        menu(R.id.settings_menu);
        // The settings menu starts the preferences screen for a result, which is built from that
        // very intent.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        // The preference fragment sits in the activity's content container.
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference(activity.getString(R.string.pref_map_type_key) + "_" + activity.getIntentRaceData().id)).setValue("Satellite");
        // The trail preference is taken by its position, index 4. Its change listener is called
        // directly, since the change is not made through the preference's own value here.
        ListPreference trail = (ListPreference) fragment.getPreferenceScreen().getPreference(4);
        trail.getOnPreferenceChangeListener().onPreferenceChange(trail, "30");
        // Hands the preferences screen's result back to the map, then pauses and resumes it so the
        // map applies the new type.
        shadowOf(activity).receiveResult(settings, shadowOf(preferences).getResultCode(), shadowOf(preferences).getResultIntent());
        controller.pause().resume();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.getMapType());

        // kept: the race opens again on the satellite map with the short trail
        controller.pause().stop().destroy();
        controller = openRace("Fjord Week", "Harbour Sprint");
        activity = controller.get();
        awaitDrawn(activity);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.getMapType());
        // The trail length is stored as an int keyed by event id. The default of -1 means it was
        // never written.
        assertEquals(30, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("tail_length_" + App.getEventData().getEvent().getId(), -1));
    }

    @Test
    public void longPressOpensCourseLaying() {
        // Pixel count of the normal view, to compare against after course laying starts.
        int before = drawnPixels(awaitFrame(activity));
        View footer = activity.findViewById(R.id.progressbar_footer_layout);
        long now = SystemClock.uptimeMillis();
        // A down with no up, then 1100 ms of looper time, holds past the long-press timeout.
        footer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        idleUntil(() -> activity.surfaceView.getCourseLayingMode());
        // the legs with their labels and the total length box are drawn over the course
        assertTrue(drawnPixels(awaitFrame(activity)) > before + 5000);
    }

    /**
     * Counts sampled pixels with non-zero alpha, on a two-pixel grid.
     */
    private static int drawnPixels(Bitmap frame) {
        int count = 0;
        for (int x = 0; x < frame.getWidth(); x += 2) {
            for (int y = 0; y < frame.getHeight(); y += 2) {
                count += Color.alpha(frame.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void windIndicatorAndLeaderLineAreDrawn() {
        // The same wind estimator the race data carries, so its direction is what the overlay
        // should show.
        IWindDirectionEstimator wind = WindAttachments.getWindDirectionEstimator(App.getEventData().getRaceData());
        App.getApiTimer().stopTimer();
        Bitmap frame = awaitFrame(activity);
        long time = App.getApiTimer().getCurrentTime();
        // the wind arrow (blue) turns on the compass in the top-left corner
        assertTrue(wind.getWindDirection() >= 0 && wind.getWindDirection() < 360);
        int blue = 0;
        // Counts blue-dominant drawn pixels, with blue above 150 and red below 100, in the
        // top-left third of the width and sixth of the height.
        for (int x = 0; x < frame.getWidth() / 3; x++) {
            for (int y = 0; y < frame.getHeight() / 6; y++) {
                int c = frame.getPixel(x, y);
                blue += Color.alpha(c) > 0 && Color.blue(c) > 150 && Color.red(c) < 100 ? 1 : 0;
            }
        }
        assertTrue(blue > 20);
        // the leader line runs through the leader, across the course
        ILeaderLine line = CalculationLocator.getLeaderLineFactory().createLeaderLine(App.getEventData().getRaceData(), App.getEventData().getRaceData().getRace().getDefaultRoute());
        IMapProj proj = App.getEventData().getMapProj();
        assertTrue(line.calculate(proj, time));
        Point a = screenPoint(activity, proj.projToGeo(line.getPoint1()));
        Point b = screenPoint(activity, proj.projToGeo(line.getPoint2()));
        // The line's midpoint on screen must have drawn pixels within 3 px.
        assertTrue(drawnNear(frame, new Point((a.x + b.x) / 2, (a.y + b.y) / 2), 3));
    }

    @Test
    public void autoProducerMovesTheCameraUntilTheUserTakesOver() {
        CameraPosition before = activity.map.getCameraPosition();
        activity.findViewById(R.id.map_autoproducer_button).performClick();
        // The button starts the auto producer, which must then move the camera by itself.
        assertTrue(AutoProducer.getInstance().isRunning());
        idleUntil(() -> !activity.map.getCameraPosition().target.equals(before.target));
        // A tap on the map, away from the course, hands control back to the user and deactivates
        // the auto producer.
        tap(activity.findViewById(R.id.map_view), 5, 5);
        assertFalse(AutoProducer.getInstance().isActive());
    }

    /**
     * Picks the mode in the mode panel and taps the start control on the map: the leg from it to the next control
     * is drawn.
     */
    private void analyse(int modeButton) {
        activity.findViewById(R.id.mode_disclosure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(modeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap before = awaitFrame(activity);
        // Marks 0 and 1 are the start control and the next control.
        Point start = screenPoint(activity, activity.getMarks().get(0).getPosition());
        Point next = screenPoint(activity, activity.getMarks().get(1).getPosition());
        Point leg = new Point((start.x + next.x) / 2, (start.y + next.y) / 2);
        assertFalse(drawnNear(before, leg, 3));
        tap(activity.findViewById(R.id.map_view), start.x, start.y);
        assertTrue(drawnNear(awaitFrame(activity), leg, 3));
    }

    @Test
    public void orienteeringSpeedAndLegAnalysisDrawTheLegFromTheTappedControl() throws Exception {
        // Leaves the sailing race for the orienteering replay on a new activity.
        controller.pause().stop().destroy();
        controller = openRace("Fjord Week", "Forest Sprint");
        activity = controller.get();
        awaitDrawn(activity);

        analyse(R.id.mode_speed_analysis);
        // the competitor panel lists each runner with the leg's time, fastest first
        activity.findViewById(R.id.competitor_panel_disclosure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each runner's name is followed by the leg time, fastest first. For example, 06:12 comes
        // before 06:23.
        assertEquals(Arrays.asList("Ola Nord", "06:12", "Kari Skog", "06:23", "Lena Falk", "06:35"),
                Screens.INSTANCE.texts(activity.findViewById(R.id.competitor_panel_list)));

        // Switching to leg analysis must clear the speed analysis's leg, or the blank-before check
        // in analyse fails.
        analyse(R.id.mode_leg_analysis);
    }

    @Test
    public void notificationBellSubscribesAndUnsubscribes() throws Exception {
        menu(R.id.open_leaderboard_menu);
        idleUntil(() -> rows().size() == 4);
        // The bell is shown on Aurora's row.
        View bell = row("Aurora").findViewById(R.id.leaderboardListItemSubscription);
        assertEquals(View.VISIBLE, bell.getVisibility());
        android.content.SharedPreferences subscriptions = activity.getSharedPreferences(activity.getString(R.string.pref_subscriptions), Context.MODE_PRIVATE);
        // Subscriptions are stored in their own preferences file, keyed by competitor id.
        String aurora = marker("Aurora").getCompetitor().getId().toString();
        bell.performClick();
        // Subscribing stores an all-digit value under the id. Unsubscribing removes the key.
        idleUntil(() -> subscriptions.getString(aurora, "").matches("\\d+"));
        bell.performClick();
        idleUntil(() -> subscriptions.getString(aurora, null) == null);
    }
}
