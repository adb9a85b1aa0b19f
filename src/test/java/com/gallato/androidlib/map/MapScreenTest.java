package com.gallato.androidlib.map;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.gallato.androidlib.App;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.androidlib.map.drawables.Buoy;
import com.gallato.androidlib.map.drawables.Gate;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.androidlib.map.drawables.competitor.other.Runner;
import com.gallato.androidlib.map.drawables.competitor.sailing.Boat;
import com.gallato.androidlib.races.Race;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.mobile.R;
import com.gallato.mobile.Screens;
import com.gallato.model.lib.api.data.IPosition;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import standin.StandInServer;

import static com.gallato.androidlib.map.MapScreens.awaitDrawn;
import static com.gallato.androidlib.map.MapScreens.drawnNear;
import static com.gallato.androidlib.map.MapScreens.holder;
import static com.gallato.androidlib.map.MapScreens.idleUntil;
import static com.gallato.androidlib.map.MapScreens.openRace;
import static com.gallato.androidlib.map.MapScreens.screenPoint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A race opened from the races screen loads, is drawn and replays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowBitmapSurfaceView.class)
public class MapScreenTest {

    /**
     * Set by each test that opens a race, so close() can take down whichever activity is current.
     * Tests reassign it when they reopen a race.
     */
    private ActivityController<TracMapActivity> controller;

    @Before
    public void server() throws Exception {
        // Each test needs the server before a race is opened, since MapScreens.openRace loads the
        // event list from it.
        StandInServer.start();
    }

    @After
    public void close() {
        // Stays null if a test fails before its first openRace returns.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Package-visible and static so MapToolsTest can share it. Reads the activity's private
     * competitorMarkerManager field by reflection, so renaming that field makes getDeclaredField
     * throw NoSuchFieldException.
     */
    static List<CompetitorMarker> markers(TracMapActivity activity) throws Exception {
        Field field = TracMapActivity.class.getDeclaredField("competitorMarkerManager");
        field.setAccessible(true);
        return ((CompetitorMarkerManager) field.get(activity)).getMarkers();
    }

    /** Every competitor is drawn at the position its data gives for the timer's time. */
    static void assertDrawnAtTimerTime(TracMapActivity activity, Class<?> markerType) throws Exception {
        // The frame is awaited before the time is read. With the timer stopped, both describe the
        // same instant, and the markers' positions are looked up for that time.
        Bitmap frame = MapScreens.awaitFrame(activity);
        long time = App.getApiTimer().getCurrentTime();
        List<CompetitorMarker> markers = markers(activity);
        // Exactly one marker per competitor in the event data.
        assertEquals(App.getEventData().getCompetitorList().size(), markers.size());
        int drawn = 0;
        for (CompetitorMarker marker : markers) {
            // Checks the marker class matches the sport: Runner for orienteering, Boat for
            // sailing.
            assertTrue(markerType.isInstance(marker));
            // a competitor without a fix yet at this time is not drawn; one outside the view is not looked at
            IPosition position = marker.getPosition(time, true);
            android.graphics.Point p = position == null ? null : screenPoint(activity, position);
            // Only points inside the frame's bounds are checked. drawnNear then scans the box from
            // p-8 up to, but not including, p+8 for any pixel with non-zero alpha.
            if (p != null && p.x >= 0 && p.y >= 0 && p.x < frame.getWidth() && p.y < frame.getHeight()) {
                // The competitor's name is the failure message, so a missing marker is identified.
                assertTrue(marker.getCompetitor().getName(), drawnNear(frame, p, 8));
                drawn++;
            }
        }
        // At least one competitor must be on screen, so the loop cannot pass without checking
        // anything.
        assertTrue(drawn > 0);
    }

    @Test
    public void replayRaceLoadsAndDrawsTheCourseAndRunners() throws Exception {
        controller = openRace("Fjord Week", "Coastal Trail");
        TracMapActivity activity = controller.get();
        // Waits for the loader to show first. awaitDrawn then waits for it to be GONE, so the test
        // proves loading was both shown and finished.
        idleUntil(() -> activity.findViewById(R.id.progressLoader).getVisibility() == View.VISIBLE);
        awaitDrawn(activity);
        ApiTimer timer = App.getApiTimer();
        assertTrue(!timer.isLive());
        // A course needs at least two marks.
        assertTrue(activity.getMarks().size() >= 2);
        // the replay runs until the runners are out on the course
        idleUntil(() -> App.getEventData().getCompetitorList().stream().anyMatch(c -> c.getCurrentGPS(timer.getCurrentTime()) != null));
        // Stops the clock so the frame and the positions checked next refer to the same time.
        timer.stopTimer();
        assertDrawnAtTimerTime(activity, Runner.class);
    }

    @Test
    public void liveSailingRaceFollowsTheLiveTimeAndDrawsBoats() throws Exception {
        controller = openRace("Fjord Week", "Harbour Sprint");
        TracMapActivity activity = controller.get();
        awaitDrawn(activity);
        ApiTimer timer = App.getApiTimer();
        assertTrue(timer.isLive());
        // Live time is wall-clock time minus the timer's live delay offset, allowed to be off by
        // up to 2000 ms.
        assertEquals(System.currentTimeMillis() - timer.getLiveDelayOffset(), timer.getCurrentTime(), 2000);
        // course: the start and finish gates and the marks
        assertTrue(activity.getMarks().stream().filter(m -> m instanceof Buoy).count() >= 4);
        // positions keep arriving and are drawn where the data puts them now
        IMovingCompetitor first = App.getEventData().getCompetitorList().get(0);
        // Captures the newest fix time, then waits for a later one. This proves positions keep
        // arriving from the server while the race is open.
        long seen = first.getGPSDataSet().getCurrentPos().getTimestamp();
        idleUntil(() -> first.getGPSDataSet().getCurrentPos().getTimestamp() > seen);
        assertDrawnAtTimerTime(activity, Boat.class);
        // Writes the drawn screen to a file under target/screenshots.
        Screens.INSTANCE.screenshot(activity, "target/screenshots/map-live-sailing.png");
    }

    /** After a back from the live race, a replay of the same event with other boats draws its own. */
    @Test
    public void aSecondRaceOfTheEventDrawsItsOwnBoats() throws Exception {
        controller = openRace("Fjord Week", "Harbour Sprint");
        awaitDrawn(controller.get());
        // Back asks for confirmation. Only the positive button makes the activity finish.
        controller.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // finish() alone does not run the rest of the lifecycle under Robolectric, so the first
        // activity is taken down by hand before the second race opens.
        controller.pause().stop().destroy();
        controller = openRace("Fjord Week", "Fjord Regatta");
        TracMapActivity activity = controller.get();
        awaitDrawn(activity);
        // Five competitors is this race's own fleet, unlike the live race's four boats in the
        // leaderboard tests. This shows App's event data was replaced rather than kept from the
        // first race.
        assertEquals(5, App.getEventData().getCompetitorList().size());
        // Stopped so the drawn frame and the positions checked match.
        App.getApiTimer().stopTimer();
        assertDrawnAtTimerTime(activity, Boat.class);
    }

    @Test
    public void replayControlsMoveTheCompetitorsToTheNewTime() throws Exception {
        controller = openRace("Fjord Week", "Harbour Sprint");
        TracMapActivity activity = controller.get();
        awaitDrawn(activity);
        ApiTimer timer = App.getApiTimer();
        // Tapping the footer opens the replay controls.
        activity.findViewById(R.id.progressbar_footer_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.replay_layout).getVisibility());

        // The same button toggles play and pause, as its later uses show. Here it leaves the
        // replay timer stopped, so the time read next stays put.
        activity.findViewById(R.id.replay_button_live).performClick();
        idleUntil(() -> !timer.isReplayTimerRunning());
        long live = timer.getCurrentTime();
        // Jumping to the start moves the clock back before the paused time.
        activity.findViewById(R.id.replay_button_start).performClick();
        long start = timer.getCurrentTime();
        assertTrue(start < live);
        assertDrawnAtTimerTime(activity, Boat.class);

        // Next leg moves forward from the start. Previous leg is only required to move away from
        // that time, not back to the start.
        activity.findViewById(R.id.replay_button_leg_next).performClick();
        long next = timer.getCurrentTime();
        assertTrue(next > start);
        assertDrawnAtTimerTime(activity, Boat.class);
        activity.findViewById(R.id.replay_button_leg_previous).performClick();
        assertNotEquals(next, timer.getCurrentTime());
        assertDrawnAtTimerTime(activity, Boat.class);

        // The speed button shows a list dialog. Its item at index 3 sets the speedup to 10.
        activity.findViewById(R.id.replay_speed).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(speed.getListView()).performItemClick(3);
        assertEquals(10, timer.getReplaySpeedup());

        // With the replay running at ten times speed, this waits until ten seconds of race time
        // have passed. It then pauses again and checks the drawing at the new time.
        long paused = timer.getCurrentTime();
        activity.findViewById(R.id.replay_button_live).performClick();
        idleUntil(() -> timer.getCurrentTime() >= paused + 10000);
        activity.findViewById(R.id.replay_button_live).performClick();
        idleUntil(() -> !timer.isReplayTimerRunning());
        assertDrawnAtTimerTime(activity, Boat.class);
    }

    @Test
    public void paramsThatCannotBeLoadedShowTheErrorAndGoNoFurther() {
        Intent intent = MapScreens.raceIntent("Fjord Week", "Harbour Sprint");
        // The race travels in the intent as JSON under RACE_DATA. It is read back, changed and
        // written back before the activity is built.
        Race race = new Gson().fromJson(intent.getStringExtra("RACE_DATA"), Race.class);
        // Renames the params file so loading the race parameters fails.
        race.params_url = race.params_url.replace(".txt", "-missing.txt");
        intent.putExtra("RACE_DATA", new Gson().toJson(race));
        controller = Robolectric.buildActivity(TracMapActivity.class, intent).setup();
        // The failure is reported on another thread's behalf, so the test waits until an
        // AlertDialog is actually showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.exception_race_data_initialization2), shadowOf(dialog).getMessage().toString());
        // No event data is set up after the failure.
        assertNull(App.getEventData());
        // Confirming the error leaves the race screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
