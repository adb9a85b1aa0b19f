package com.gallato.androidlib.competitorinfo;

import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gallato.androidlib.R;
import com.gallato.androidlib.map.ShadowBitmapSurfaceView;
import com.gallato.androidlib.performance.PerformanceTableActivity;
import com.gallato.androidlib.performance.PerformanceTableTest;
import com.gallato.mobile.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A competitor's details, opened from a row of the performance table.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowBitmapSurfaceView.class)
public class CompetitorDetailsTest {

    /**
     * Runs before each test, so every test gets its own server and image-loading setup before any
     * screen is built.
     */
    @Before
    public void server() throws Exception {
        StandInServer.start();
        // Screens.resetGlide runs after the server is up and before any activity loads images.
        Screens.INSTANCE.resetGlide();
    }

    /**
     * The details are reached through PerformanceTableTest.openTable, so that class's own helper
     * does the teardown.
     */
    @After
    public void close() {
        PerformanceTableTest.closeMap();
    }

    /**
     * Throws ClassCastException if the id does not name a TextView.
     */
    private static String text(CompetitorDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Position 0 is this race's marks and position 1 is the other races. The fragment's root view
     * must be a RecyclerView.
     */
    private static RecyclerView tab(CompetitorDetailsActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Takes the fragment that the adapter's getItem returns for the position and uses its
        // view. The view is null until that fragment has been created.
        return (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /**
     * Returns null if tapping the row started no activity.
     */
    private static Intent detailsOf(String shortName) {
        PerformanceTableActivity table = PerformanceTableTest.openTable("Coastal Trail");
        PerformanceTableTest.row(table, shortName).performClick();
        // The table activity is only used to capture this intent. The details screen is then built
        // separately, so tests can add extras to the intent first.
        return shadowOf(table).getNextStartedActivity();
    }

    @Test
    public void tableRowOpensTheCompetitorWithThisRaceAndOtherRaces() {
        // setup() drives the activity through create, start, resume and visible before any view is
        // read.
        CompetitorDetailsActivity details = Robolectric.buildActivity(CompetitorDetailsActivity.class, detailsOf("ED")).setup().get();

        assertEquals("ED", text(details, R.id.competitor_details_name_short));
        assertEquals("Erik Dahl", text(details, R.id.competitor_details_name_long));
        assertEquals("Men", text(details, R.id.competitor_details_class));
        assertEquals("DEN", text(details, R.id.competitor_details_nationality));
        assertEquals("Runner Erik Dahl", text(details, R.id.competitor_details_description));
        // no picture in this race: the nationality's flag
        ImageView image = details.findViewById(R.id.competitor_details_image);
        // The image arrives asynchronously, so the test waits until a PictureDrawable is set
        // rather than checking at once.
        Screens.INSTANCE.idleUntil(15000, 0, () -> image.getDrawable() instanceof PictureDrawable);

        // This race: each mark with his rank in the class of three and the time after the leader.
        RecyclerView thisRace = tab(details, 0);
        // Five rows: Start, three intermediate marks, and Finish at index 4. Column 0 is the
        // mark's name, column 1 the rank, column 2 the gap to the leader.
        Screens.INSTANCE.idleUntil(15000, 0, () -> thisRace.getChildCount() == 5);
        List<List<String>> marks = Screens.INSTANCE.rows(thisRace);
        // Start has no gap, shown as "-".
        assertEquals(Arrays.asList("Start", "-"), Arrays.asList(marks.get(0).get(0), marks.get(0).get(2)));
        for (int i = 1; i < 5; i++) {
            assertEquals("#2/3", marks.get(i).get(1));
            // A gap other than "+00:00" at every mark means he never leads at any of them.
            assertFalse(marks.get(i).get(2).equals("+00:00"));
        }
        assertEquals("Finish", marks.get(4).get(0));

        // Other races: the races the server lists for him, with his rank and time after the winner.
        RecyclerView otherRaces = tab(details, 1);
        Screens.INSTANCE.idleUntil(15000, 0, () -> otherRaces.getChildCount() == 1);
        List<String> race = Screens.INSTANCE.rows(otherRaces).get(0);
        // Columns 2 to 4 of the other-races row are the race name, rank and time. The time must
        // equal the Finish row's gap from tab 0, so both tabs agree on his result.
        assertEquals(Arrays.asList("Coastal Trail", "#2/3", marks.get(4).get(2)), race.subList(2, 5));
        // The latest shown dialog must be closed once both tabs have loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedOtherRacesRequestEndsItsProgressAndShowsTheError() {
        // Only the event database extra is replaced, so the competitor still resolves from the
        // rest of the intent while the other-races request names an event the server does not
        // have.
        Intent intent = detailsOf("JV").putExtra("EVENT_DATABASE", "no_such_event");
        CompetitorDetailsActivity details = Robolectric.buildActivity(CompetitorDetailsActivity.class, intent).setup().get();
        // Waits for any toast at all, then checks below that it is the failure message.
        Screens.INSTANCE.idleUntil(15000, 0, () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(details.getString(R.string.competitor_other_races_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed tab stays empty rather than showing stale or partial rows.
        assertEquals(0, tab(details, 1).getChildCount());
    }
}
