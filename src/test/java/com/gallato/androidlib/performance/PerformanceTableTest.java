package com.gallato.androidlib.performance;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.competitorinfo.CompetitorDetailsActivity;
import com.gallato.androidlib.map.MapScreens;
import com.gallato.androidlib.map.ShadowBitmapSurfaceView;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.mobile.Screens;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SampleData;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The performance table, opened from the map's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowBitmapSurfaceView.class)
public class PerformanceTableTest {

    /**
     * Static so the public helpers, when called from other test classes, share it with closeMap;
     * only one map is tracked at a time.
     */
    private static ActivityController<TracMapActivity> map;

    @Before
    public void server() throws Exception {
        // Runs before each test, ahead of any map being opened.
        StandInServer.start();
    }

    @After
    public void close() {
        closeMap();
    }

    /**
     * Takes the map through pause, stop and destroy so its lifecycle observers run, the surface
     * shadow's ON_STOP handler among them. Clearing the field makes a second call do nothing.
     */
    public static void closeMap() {
        if (map != null) {
            map.pause().stop().destroy();
            map = null;
        }
    }

    /**
     * Opens the race of Fjord Week on the map as a user does, waits for its passings and opens the
     * performance table from the map's menu (the map stays open until closeMap).
     */
    public static PerformanceTableActivity openTable(String raceName) {
        map = MapScreens.openRace("Fjord Week", raceName);
        // The map's toolbar menu, polled below for the table item and then used to trigger it.
        ActionMenuView menu = map.get().findViewById(R.id.map_toolbar_menu);
        // loaded: the start's passings are in, with the competitors' results
        MapScreens.idleUntil(() -> {
            // The item has to be visible before the race data is checked.
            if (!menu.getMenu().findItem(R.id.performance_table_menu).isVisible()) {
                return false;
            }
            // Index 0 is the start. An empty list keeps the wait going; otherwise it ends only
            // when each passing has a time and its competitor has a result item.
            List<ICompetitorControlPassingInfo> start = App.getEventData().getRaceData().getControlPassingInfoList(null, 0);
            return !start.isEmpty() && start.stream().allMatch(p -> p.getPassTime() != null && ApiHelper.findResultItem(p.getCompetitor()) != null);
        });
        // Acts as a tap on the item. Robolectric records the activity this starts but does not
        // launch it.
        menu.getMenu().performIdentifierAction(R.id.performance_table_menu, 0);
        // The table is built from that recorded intent and taken through setup, so its views exist
        // before awaitTable polls.
        PerformanceTableActivity table = Robolectric.buildActivity(PerformanceTableActivity.class,
                shadowOf(map.get()).getNextStartedActivity()).setup().get();
        awaitTable();
        return table;
    }

    /** Waits until the table has been built (its progress dialog is gone). */
    public static void awaitTable() {
        // Keeps idling until the latest dialog is no longer showing. This relies on the table's
        // progress dialog being the most recent dialog.
        Screens.INSTANCE.idleUntil(15000, 0, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The texts of each row of a table, class headers included. */
    public static List<List<String>> rows(PerformanceTableActivity activity, int tableId) {
        TableLayout table = activity.findViewById(tableId);
        List<List<String>> rows = new ArrayList<>();
        // One text list per child row, in display order, so index 0 is the first class header.
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(Screens.INSTANCE.texts(table.getChildAt(i)));
        }
        return rows;
    }

    /** The row of the left table that shows the short name. */
    public static View row(PerformanceTableActivity activity, String shortName) {
        TableLayout table = activity.findViewById(R.id.performance_left_table);
        // Returns the first row whose texts contain shortName. If none matches, the error lists
        // every row to show what was there.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (Screens.INSTANCE.texts(table.getChildAt(i)).contains(shortName)) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError(shortName + " not in " + rows(activity, R.id.performance_left_table));
    }

    private static String gate(PerformanceTableActivity activity) {
        // The name of the mark currently selected on the progress strip.
        return ((TextView) activity.findViewById(R.id.performance_table_progress_gate_text)).getText().toString();
    }

    @Test
    public void routeRaceTableFollowsTheSelectedMark() {
        PerformanceTableActivity table = openTable("Coastal Trail");

        // A tap on the last mark of the strip shows the finish: the class opened, ranked by time.
        ViewGroup strip = table.findViewById(R.id.performance_table_progress_group);
        // Coastal Trail's strip has five marks: the start at index 0 and the finish at index 4.
        assertEquals(5, strip.getChildCount());
        strip.getChildAt(4).performClick();
        awaitTable();
        assertEquals("Finish", gate(table));
        // Row 0 is the class header; rows 1 to 3 are the competitors in rank order.
        assertEquals(Arrays.asList(Arrays.asList("Men"), Arrays.asList("1", "JV"), Arrays.asList("2", "ED"), Arrays.asList("3", "PH")),
                rows(table, R.id.performance_left_table));
        List<List<String>> right = rows(table, R.id.performance_right_table);
        // A header row plus three competitor rows.
        assertEquals(4, right.size());
        // name, after, leg rank, leg time: no speeds and no distance in a route race
        assertEquals(Arrays.asList("Jonas Vik", "+00:00", "1"), right.get(1).subList(0, 3));
        assertEquals(4, right.get(1).size());
        assertEquals("Erik Dahl", right.get(2).get(0));
        // The second competitor's gap only has to be a nonzero +mm:ss value, such as +01:23, since
        // the exact time depends on the sample data.
        assertTrue(right.get(2).get(1).matches("\\+\\d\\d:\\d\\d") && !right.get(2).get(1).equals("+00:00"));
        for (int id : new int[]{R.id.performance_table_right_row_sog, R.id.performance_table_right_row_vmg,
                R.id.performance_table_right_row_top_speed, R.id.performance_table_right_row_distance}) {
            // Each speed and distance column header is hidden in a route race.
            assertEquals(View.GONE, table.findViewById(R.id.performance_right_table_header).findViewById(id).getVisibility());
        }

        // Next stays at the finish, previous goes back one mark, whose gaps are smaller.
        shadowOf(table).clickMenuItem(R.id.performance_next_mark);
        // The finish is the last mark, so Next leaves the gate where it was.
        assertEquals("Finish", gate(table));
        awaitTable();
        shadowOf(table).clickMenuItem(R.id.performance_previous_mark);
        awaitTable();
        assertEquals("Beach", gate(table));
        List<List<String>> beach = rows(table, R.id.performance_right_table);
        assertEquals(4, beach.size());
        // Comparing the strings works because both gaps use the fixed +mm:ss form: for example,
        // +00:40 sorts before +01:23.
        assertTrue(beach.get(2).get(1).compareTo(right.get(2).get(1)) < 0);

        // At the start there is no leg yet.
        strip.getChildAt(0).performClick();
        awaitTable();
        assertEquals("Start", gate(table));
        // After, leg rank and leg time of the first competitor all show a dash.
        assertEquals(Arrays.asList("-", "-", "-"), rows(table, R.id.performance_right_table).get(1).subList(1, 4));
    }

    @Test
    public void sailingTableShowsSpeedsAndDistanceAndOpensACompetitor() {
        PerformanceTableActivity table = openTable("Harbour Sprint");
        ((ViewGroup) table.findViewById(R.id.performance_table_progress_group)).getChildAt(0).performClick();
        awaitTable();

        List<List<String>> left = rows(table, R.id.performance_left_table);
        assertEquals(Arrays.asList("Dragon"), left.get(0));
        // A header row plus four competitors, whose ranks must read 1 to 4 in order.
        assertEquals(5, left.size());
        for (int i = 1; i < left.size(); i++) {
            assertEquals(String.valueOf(i), left.get(i).get(0));
        }
        // name, then after, leg rank, leg time, SOG, VMG, top speed and distance: none at the start
        List<String> first = rows(table, R.id.performance_right_table).get(1);
        // Seven dashes, one for each column after the name.
        assertEquals(Arrays.asList("-", "-", "-", "-", "-", "-", "-"), first.subList(1, 8));
        for (int id : new int[]{R.id.performance_table_right_row_sog, R.id.performance_table_right_row_distance}) {
            // Unlike in the route race, the SOG and distance headers are shown.
            assertEquals(View.VISIBLE, table.findViewById(R.id.performance_right_table_header).findViewById(id).getVisibility());
        }

        // Tapping a competitor's row is expected to open that competitor's details.
        row(table, "BLH").performClick();
        Intent details = shadowOf(table).getNextStartedActivity();
        assertEquals(CompetitorDetailsActivity.class.getName(), details.getComponent().getClassName());
        // BLH is expected to be the second competitor of the first sample race, so the intent must
        // carry that competitor's id.
        SampleData.Competitor blh = SampleData.races(System.currentTimeMillis()).get(0).competitors.get(1);
        assertEquals(blh.id, details.getSerializableExtra("COMPETITOR_ID"));
        assertEquals(SampleData.EVENT_DB, details.getStringExtra("EVENT_DATABASE"));
        assertEquals("Harbour Sprint", details.getStringExtra("RACE_NAME"));
        assertNotEquals(null, details.getStringExtra("EVENT_NAME"));
    }
}
