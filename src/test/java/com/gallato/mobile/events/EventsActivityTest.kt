/*
 * Exercises EventsActivity against StandInServer under Robolectric: its two tabs, the events and
 * clubs lists, the delayed search, the password dialog of a protected event, the start of
 * RacesActivity, and the offline case. Each test launches a fresh activity and reaches the lists
 * through the ViewPager's FragmentPagerAdapter, looking them up again on every call so that a wait
 * sees the current views. Most waits go through Screens.idleUntil; the search test instead moves
 * the looper's clock by exact amounts to land on either side of the search pause. setUp resets
 * Glide so that no image load left over from an earlier test lands in this one.
 */
package com.gallato.mobile.events

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.gallato.androidlib.map.model.Event
import com.gallato.mobile.BaseApplication
import com.gallato.mobile.R
import com.gallato.mobile.Screens
import com.gallato.mobile.races.RacesActivity
import com.google.android.material.tabs.TabLayout

import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import standin.SampleData
import standin.StandInServer

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventsActivityTest {

    private lateinit var activity: EventsActivity

    @Before
    fun setUp() {
        StandInServer.start()
        Screens.resetGlide()
    }

    @After
    fun tearDown() {
        // hasInternet is set outside the activity and outlives it; the offline test turns it off,
        // so it is switched back on after every test.
        BaseApplication.hasInternet = true
    }

    private fun launch(): EventsActivity {
        activity = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        return activity
    }

    private fun list(tab: Int): RecyclerView =
        (activity.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentPagerAdapter).getItem(tab).view as RecyclerView

    private fun loaded(tab: Int): RecyclerView {
        Screens.idleUntil { list(tab).childCount > 0 }
        return list(tab)
    }

    /**
     * Takes the first text of each laid-out row, which is the event or club name.
     */
    private fun names(tab: Int) = Screens.rows(list(tab)).map { it[0] }

    @Test
    fun startShowsTheEventsScreenWithItsTwoTabs() {
        launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Events", "Clubs"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun eventsTabListsTheServersEventsWithDatesAndLogos() {
        launch()
        val list = loaded(0)
        val rows = Screens.rows(list)
        // As the indices show, each event row's texts are its name, its date range and its place,
        // in that order.
        assertEquals(listOf("Fjord Week", "Members' Cup"), rows.map { it[0] })
        assertEquals(listOf("Kiel", "Laboe"), rows.map { it[2] })
        // The row's text is passed as the message, so a failure shows the actual dates.
        assertTrue(rows[0][1], rows[0][1].matches(Regex("\\d{4}-\\d\\d-\\d\\d - \\d{4}-\\d\\d-\\d\\d")))
        // Once the rows are shown, the progress bar is gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        Screens.idleUntil { (0 until list.childCount).all { list.getChildAt(it).findViewById<ImageView>(R.id.eventItemImage).drawable != null } }
    }

    @Test
    fun theListStartsAtTheFirstEventThatHasBegun() {
        val presenter = EventsFragmentPresenter()
        fun startingIn(days: Int) = Event().apply { startTime = LocalDate.now().plusDays(days).toString() }
        // Trace: events starting in 3, 0 and -2 days give index 1, the first one not in the
        // future; 3, 1 and -1 give 2; with no event begun, the index falls back to 0. The lists
        // run from the latest start to the earliest.
        assertEquals(1, presenter.getCurrentDayEventIndex(listOf(startingIn(3), startingIn(0), startingIn(-2))))
        assertEquals(2, presenter.getCurrentDayEventIndex(listOf(startingIn(3), startingIn(1), startingIn(-1))))
        assertEquals(0, presenter.getCurrentDayEventIndex(listOf(startingIn(3), startingIn(1))))

        launch()
        val list = loaded(0)
        // With the sample events, the launched list opens at its top row.
        assertEquals(0, (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun clubsTabListsTheClubs() {
        launch()
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // The single club row's texts are its name, its kind and its place.
        assertEquals(listOf(listOf("Fjord Sailing Club", "SAILING CLUB", "Kiel")), Screens.rows(loaded(1)))
    }

    @Test
    fun searchFiltersTheCurrentTabAfterThePauseAndClearShowsAllAgain() {
        launch()
        // Both pages are loaded first, so each has a laid-out list before the search text changes.
        loaded(0)
        loaded(1)
        val searchBar = activity.findViewById<View>(R.id.searchBar)
        val searchText = activity.findViewById<EditText>(R.id.searchText)
        assertEquals(View.GONE, searchBar.visibility)
        activity.findViewById<View>(R.id.searchImage).performClick()
        assertEquals(View.VISIBLE, searchBar.visibility)

        searchText.setText("LABOE")
        // At 700 ms into the pause the list is still unfiltered, and 50 ms more makes 750 ms,
        // after which the filter has applied; so the pause ends between the two. Matching ignores
        // case, since LABOE finds Laboe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(2, names(0).size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Screens.idleUntil { names(0) == listOf("Members' Cup") }

        // club entries are searchable too
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // "sailing" matches the club's name, while "laboe" matches no club, so the list empties.
        searchText.setText("sailing")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        Screens.idleUntil { names(1) == listOf("Fjord Sailing Club") }
        searchText.setText("laboe")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        Screens.idleUntil { names(1).isEmpty() }

        // Clear empties the text and hides the bar. The Clubs list comes back in full, but the
        // Events list keeps its earlier filter, so clearing acts only on the current tab.
        activity.findViewById<View>(R.id.searchClear).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        assertEquals("", searchText.text.toString())
        assertEquals(View.GONE, searchBar.visibility)
        Screens.idleUntil { names(1) == listOf("Fjord Sailing Club") }
        assertEquals(listOf("Members' Cup"), names(0))
    }

    private fun enterPassword(password: String) {
        // Row 1 is Members' Cup, the event that asks for a password.
        list(0).getChildAt(1).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Members' Cup", shadowOf(dialog).title)
        Screens.findEditText(dialog.window!!.decorView)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun protectedEventAsksForItsPassword() {
        launch()
        loaded(0)
        val racesUrl = SampleData.ROOT + "/events/" + SampleData.PROTECTED_DB + "/races.json"
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // An empty password starts nothing and shows no toast.
        enterPassword("")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())

        enterPassword("wrong")
        // A wrong password is answered with a toast, no RacesActivity starts, and nothing is
        // stored under the races URL.
        Screens.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(preferences.contains(racesUrl))

        enterPassword(SampleData.PASSWORD)
        var started: Intent? = null
        // nextStartedActivity hands out each intent only once, so it is kept the moment the
        // condition sees it.
        Screens.idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(RacesActivity::class.java.name, started!!.component!!.className)
        assertNotNull(started!!.getStringExtra("EVENT_TOKEN"))
        assertEquals("Members' Cup", (started!!.getSerializableExtra("EVENT") as Event).name)
        assertFalse(started!!.getBooleanExtra("isClub", true))
        // The accepted password is stored with the event's races URL as its key.
        assertEquals(SampleData.PASSWORD, preferences.getString(racesUrl, null))
    }

    @Test
    fun tappingAnOpenEventStartsItsRaces() {
        launch()
        loaded(0).getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RacesActivity::class.java.name, started.component!!.className)
        // CLEAR_TOP must be among the flags; other flags may be set as well.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val event = started.getSerializableExtra("EVENT") as Event
        assertEquals("Fjord Week", event.name)
        assertEquals(SampleData.ROOT + "/events/" + SampleData.EVENT_DB + "/races.json", event.races_url)
        // An open event gets no token.
        assertNull(started.getStringExtra("EVENT_TOKEN"))
        assertFalse(started.getBooleanExtra("isClub", true))
    }

    @Test
    fun offlineNothingIsRequestedEvenWhileTheScreenCloses() {
        BaseApplication.hasInternet = false
        // The activity is only created here, so finish comes before start, resume and visible; the
        // test covers a screen that closes as it starts.
        val controller = Robolectric.buildActivity(EventsActivity::class.java).create()
        activity = controller.get()
        activity.finish()
        controller.start().resume().visible()
        // The test idles the looper every 10 ms for a fixed second of real time, since there is no
        // condition to stop on early.
        val end = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Nothing arrived: the list is empty and the progress bar still shows.
        assertEquals(0, list(0).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
