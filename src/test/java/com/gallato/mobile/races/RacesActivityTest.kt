package com.gallato.mobile.races

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.gallato.androidlib.App
import com.gallato.androidlib.map.TracMapActivity
import com.gallato.androidlib.map.model.Event
import com.gallato.androidlib.races.Banner
import com.gallato.androidlib.races.Race
import com.gallato.mobile.R
import com.gallato.mobile.Screens
import com.gallato.mobile.events.EventsActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import standin.SampleData
import standin.StandInServer

import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class RacesActivityTest {

    /**
     * The races made with time 0 serve only for ids, names, class ids and params URLs; start times
     * come later from races built with the server's start time.
     */
    private val sample = SampleData.races(0)
    private val sprint = sample[0]
    private val trail = sample[1]
    private lateinit var races: RacesActivity

    @Before
    fun setUp() {
        StandInServer.start()
        Screens.resetGlide()
    }

    /** The races screen as a user reaches it: a tap on the event's row of the events screen. */
    private fun open(row: Int, password: String? = null): RacesActivity {
        val events = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        val list = { (events.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentPagerAdapter).getItem(0).view as RecyclerView }
        // The list must hold more than row children, so the row to tap exists.
        Screens.idleUntil { list().childCount > row }
        list().getChildAt(row).performClick()
        if (password != null) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            Screens.findEditText(dialog.window!!.decorView)!!.setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        var intent: Intent? = null
        Screens.idleUntil { shadowOf(events).nextStartedActivity?.also { intent = it } != null }
        // The intent the events screen started launches the races screen unchanged.
        return launch(intent!!)
    }

    private fun launch(intent: Intent): RacesActivity {
        races = Robolectric.buildActivity(RacesActivity::class.java, intent).setup().get()
        return races
    }

    private fun list(): RecyclerView = races.findViewById(R.id.recyclerView)

    /**
     * Waits for at least five laid-out children; headers count among them.
     */
    private fun loaded() = Screens.idleUntil { list().childCount >= 5 }

    private fun row(name: String): View =
        (0 until list().childCount).map { list().getChildAt(it) }.first { Screens.texts(it).firstOrNull() == name }

    private fun text(id: Int) = races.findViewById<TextView>(id).text.toString()

    /**
     * Robolectric's shadow records which resource id the drawable was made from.
     */
    private fun resourceOf(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun startedMap(): Intent {
        // Takes the next started intent off the queue and checks that it opens the map.
        val intent = shadowOf(races).nextStartedActivity
        assertEquals(TracMapActivity::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun headerShowsTheEventsDetailsWithTheMapOrTheCover() {
        open(0)
        val event = races.intent.getSerializableExtra("EVENT") as Event
        Screens.idleUntil { text(R.id.location).isNotEmpty() && list().childCount > 0 }
        assertEquals("Fjord Week", text(R.id.headerEventName))
        assertEquals("Kiel", text(R.id.location))
        assertEquals("Races on the fjord and along the coast.", text(R.id.description))
        val day = SimpleDateFormat("yyyy-MM-dd")
        val start = day.parse(event.startTime)
        val end = day.parse(event.endTime)
        val sameMonth = SimpleDateFormat("MM").format(start) == SimpleDateFormat("MM").format(end)
        // When both dates share a month, the start shows only its day number, and otherwise its
        // day and month; the end always shows day, month and year.
        assertEquals(SimpleDateFormat(if (sameMonth) "d" else "d MMM").format(start) + " - " + SimpleDateFormat("d MMM yyyy").format(end),
            text(R.id.headerDatesName))
        Screens.idleUntil { races.findViewById<ImageView>(R.id.country).drawable != null }
        var map: GoogleMap? = null
        (races.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // The map exists only once getMapAsync has called back, so the camera target is polled.
        Screens.idleUntil { map?.cameraPosition?.target == LatLng(54.3833, 10.1833) }
        assertEquals(View.VISIBLE, races.findViewById<View>(R.id.mapFrame).visibility)
        assertEquals(View.GONE, races.findViewById<View>(R.id.coverImage).visibility)

        // Row 1 is the protected event; with its password, the screen shows a cover image in place
        // of the map.
        open(1, SampleData.PASSWORD)
        Screens.idleUntil { races.findViewById<ImageView>(R.id.coverImage).drawable != null }
        assertEquals(View.VISIBLE, races.findViewById<View>(R.id.coverImage).visibility)
        assertEquals(View.GONE, races.findViewById<View>(R.id.mapFrame).visibility)
        // the logo moves to the start side
        val logo = races.findViewById<View>(R.id.gallatoLogo)
        // stepMs 20 moves the looper's clock on each turn, so the logo's timed movement can run
        // while the test waits.
        Screens.idleUntil(stepMs = 20) { logo.right < (logo.parent as View).width / 2 }
    }

    @Test
    fun racesAreListedUnderTheirDatesAndKeptUpToDate() {
        open(0)
        loaded()
        val rows = Screens.rows(list())
        // the hidden "Jury Test" is left out
        assertEquals(listOf("Forest Sprint", "Coastal Trail", "Fjord Regatta", "Harbour Sprint", "Harbour Sprint 2"), rows.filter { it.size > 1 }.map { it[0] })
        // a date header before each new start day (UTC, as the server sends the days; the races around now may fall on two)
        val days = SampleData.races(System.getProperty(StandInServer.STARTED).toLong()).filter { it.visibility != "HIDDEN" }
            .sortedBy { it.start }.map { Instant.ofEpochMilli(it.start).atZone(ZoneOffset.UTC).toLocalDate() }
        // Each race gives its own row, preceded by a header row when its day differs from the
        // previous race's. Trace: days d1, d1, d2 give true, false, false, true, false.
        val headers = days.indices.flatMap { if (it == 0 || days[it] != days[it - 1]) listOf(true, false) else listOf(false) }
        // A header row holds one text, shaped as weekday, day, month and year.
        assertEquals(headers, rows.map { it.size == 1 && it[0].matches(Regex("\\w+, \\d+ \\w+ \\d{4}")) })
        // The status is the second text of each race row.
        assertEquals(listOf("REPLAY", "REPLAY", "REPLAY", "ONLINE", "UPCOMING"), rows.filter { it.size > 1 }.map { it[1] })
        for (name in listOf("Forest Sprint", "Coastal Trail", "Fjord Regatta", "Harbour Sprint", "Harbour Sprint 2")) {
            assertEquals(R.drawable.ic_adventure_sport, resourceOf(row(name).findViewById(R.id.race_type)))
            // Only Harbour Sprint shows the live dot.
            assertEquals(name == "Harbour Sprint", row(name).findViewById<View>(R.id.live_dot).visibility == View.VISIBLE)
        }
        // the map of the upcoming race is published in an hour
        val upcoming = row("Harbour Sprint 2")
        assertFalse(upcoming.isEnabled)
        // The countdown is negative and lies between 50 and 60 minutes.
        assertTrue(rows.last()[2], rows.last()[2].matches(Regex("-00:5\\d:\\d\\d")))
        assertEquals(View.GONE, upcoming.findViewById<View>(R.id.race_start).visibility)

        // the event runs: the list reloads every 30 s
        Screens.idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        // The first load's dialog must close first, so that the latest dialog found after the 30 s
        // step is the reload's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val refreshing = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("Refreshing races…", shadowOf(refreshing).message)
        Screens.idleUntil { !refreshing.isShowing }

        // the two sponsor banners take turns
        val sponsors = races.findViewById<ImageView>(R.id.sponsors)
        for (banner in listOf("#F9A825", "#6A1B9A", "#F9A825")) {
            // stepMs 100 lets the banner timer run while the test waits; seeing the first colour,
            // then the second, then the first again shows the two take turns.
            Screens.idleUntil(stepMs = 100) { sponsors.drawable != null && near(Screens.centerColor(sponsors), Color.parseColor(banner)) }
        }
    }

    /** Glide decodes the images with 16 bits a pixel. */
    private fun near(colour: Int, expected: Int) =
        listOf(16, 8, 0).all { Math.abs((colour shr it and 0xFF) - (expected shr it and 0xFF)) < 8 }

    /**
     * The class's checkbox, found in the row whose first text is the class name.
     */
    private fun classBox(name: String) = row(name).findViewById<ThreeStateCheckBox>(R.id.className)

    /**
     * state is private in ThreeStateCheckBox, so it is read through reflection.
     */
    private fun stateOf(box: ThreeStateCheckBox) =
        ThreeStateCheckBox::class.java.getDeclaredField("state").apply { isAccessible = true }.get(box)

    @Test
    fun aRaceWithSeveralClassesExpandsToClassesThatKeepTheirChoice() {
        // A race's class choices live in a preferences file named by the race id, one boolean per
        // class id.
        val classPrefs = App.getInstance().getSharedPreferences(trail.id.toString(), Context.MODE_PRIVATE)
        val men = trail.classId(1).toString()
        // the map keeps its sort order in the same file: it is no class
        classPrefs.edit().putBoolean("sortAsc", true).commit()
        open(0)
        loaded()
        row("Coastal Trail").performClick()
        Screens.idleUntil { Screens.rows(list()).contains(listOf("Men")) }
        // The two class rows appear at children 4 and 5, Men before Women.
        assertEquals(listOf(listOf("Men"), listOf("Women")), (4..5).map { Screens.texts(list().getChildAt(it)) })
        assertEquals(ThreeStateCheckBox.State.Unchecked, stateOf(classBox("Men")))

        classBox("Men").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A click on the unchecked box stores true under the Men class id.
        assertTrue(classPrefs.getBoolean(men, false))
        // Only one of the two classes counts, so sortAsc in the same file is not taken for a
        // class.
        assertEquals("1 of 2 classes selected", Screens.texts(row("Coastal Trail"))[2])
        row("Coastal Trail").findViewById<View>(R.id.race_start).performClick()
        assertArrayEquals(arrayOf(men), startedMap().getStringArrayExtra("OPEN_CLASSES"))

        // a new visit shows the choice again; competitors chosen on the map make the class half checked
        App.getInstance().getSharedPreferences(trail.id.toString() + trail.classId(0), Context.MODE_PRIVATE)
            .edit().putBoolean(java.util.UUID.randomUUID().toString(), true).commit()
        // A second visit reads the stored choice back.
        open(0)
        loaded()
        row("Coastal Trail").performClick()
        Screens.idleUntil { Screens.rows(list()).contains(listOf("Men")) }
        assertEquals(ThreeStateCheckBox.State.Checked, stateOf(classBox("Men")))
        // The competitor key in the file named by race id plus classId(0) makes Women half
        // checked, so classId(0) is Women and classId(1) is Men.
        assertEquals(ThreeStateCheckBox.State.Semi, stateOf(classBox("Women")))
        classBox("Women").performClick()
        // Clicking the half-checked box stores false for Women and empties its competitor file.
        assertFalse(classPrefs.getBoolean(trail.classId(0).toString(), true))
        assertTrue(App.getInstance().getSharedPreferences(trail.id.toString() + trail.classId(0), Context.MODE_PRIVATE).all.isEmpty())

        // classLoad on a class row opens the map with only that class and with the race id.
        row("Men").findViewById<View>(R.id.classLoad).performClick()
        val map = startedMap()
        assertArrayEquals(arrayOf(men), map.getStringArrayExtra("OPEN_CLASSES"))
        assertEquals(trail.id.toString(), map.getStringExtra("RACE_ID"))
    }

    @Test
    fun theBellSubscribesAndUnsubscribesARaceAndComesBackOnFailure() {
        open(0)
        loaded()
        // the first list asks at once for a fresh one, which binds the bells again from the stored subscriptions
        val settled = System.currentTimeMillis() + 1000
        // Waits a full second of real time, however fast the condition checks run.
        Screens.idleUntil { System.currentTimeMillis() > settled }
        val subscriptions = App.getInstance().getSharedPreferences("pref_subscriptions", Context.MODE_PRIVATE)
        val id = sprint.id.toString()
        val bell = row("Harbour Sprint").findViewById<ImageView>(R.id.race_notifications)
        assertEquals(View.VISIBLE, bell.visibility)
        assertEquals(View.GONE, row("Coastal Trail").findViewById<View>(R.id.race_notifications).visibility)

        bell.performClick()
        Screens.idleUntil { subscriptions.contains(id) }
        // The stored value is a positive whole number without a leading zero.
        assertTrue(subscriptions.getString(id, null)!!.matches(Regex("[1-9]\\d*")))
        assertEquals(R.drawable.ic_notifications_black_24dp, resourceOf(bell))

        bell.performClick()
        // The icon turns off at once, but the stored entry goes only later, so its removal is
        // waited for.
        assertEquals(R.drawable.ic_notifications_off_black_24dp, resourceOf(bell))
        Screens.idleUntil { !subscriptions.contains(id) }

        // the subscription service fails: the bell goes back
        val presenter = RacesActivity::class.java.getDeclaredField("racesPresenter").apply { isAccessible = true }.get(races) as RacesPresenter
        presenter.eventInfo!!.subscriber_service += "/missing"
        bell.performClick()
        // The icon switches on at once, goes back to off when the request fails, and no
        // subscription is stored.
        assertEquals(R.drawable.ic_notifications_black_24dp, resourceOf(bell))
        Screens.idleUntil { resourceOf(bell) == R.drawable.ic_notifications_off_black_24dp }
        assertFalse(subscriptions.contains(id))
    }

    @Test
    fun aGallatoLinkOpensTheEventsRacesAndThenTheRacesMap() {
        // With keepHistory=false, the races screen starts the race's map by itself.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("gallato://${SampleData.EVENT_ID}/${sprint.id}?keepHistory=false")))
        var map: Intent? = null
        Screens.idleUntil { shadowOf(races).nextStartedActivity?.also { map = it } != null }
        assertEquals(sprint.id.toString(), map!!.getStringExtra("RACE_ID"))
        // without history the races screen makes way for the map
        assertTrue(races.isFinishing)

        // Without the parameter, the list loads and the map starts, while the races screen stays.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("gallato://${SampleData.EVENT_ID}/${sprint.id}")))
        loaded()
        assertEquals(sprint.id.toString(), startedMap().getStringExtra("RACE_ID"))
        assertFalse(races.isFinishing)

        // A link with neither event nor race is refused with a toast.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("gallato://")))
        assertEquals("Url not complete", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun elevenTapsOnADateHeaderWithinThreeSecondsEnableEverything() {
        open(0)
        loaded()
        val header = list().getChildAt(0)
        // All the taps run without the looper's clock moving, so they fall within the three
        // seconds; ten taps leave no toast, and the eleventh enables everything.
        repeat(10) { header.performClick() }
        assertNull(ShadowToast.getLatestToast())
        header.performClick()
        assertEquals("Everything enabled", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        // The upcoming race's status now marks it as enabled.
        assertEquals("UPCOMING (ENABLED)", Screens.texts(row("Harbour Sprint 2"))[1])
    }

    @Test
    fun aTapOnARaceOpensItsMapAndALongPressInCourseLayingMode() {
        open(0)
        loaded()
        row("Harbour Sprint").performClick()
        val map = startedMap()
        assertTrue(map.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(sprint.id.toString(), map.getStringExtra("RACE_ID"))
        // Only the race's first class is opened.
        assertArrayEquals(arrayOf(sprint.classId(0).toString()), map.getStringArrayExtra("OPEN_CLASSES"))
        assertFalse(map.getBooleanExtra("OPEN_MAP_WITH_COURSE_LAYING", true))
        assertTrue(map.getBooleanExtra("GALLATO_NOTIFICATIONS", false))
        assertEquals(SampleData.SUBSCRIBER_SERVICE, map.getStringExtra("GALLATO_NOTIFICATIONS_URL"))
        // Each sponsor link is the media root plus its banner path.
        assertEquals(listOf("/banners/sponsor-1.png", "/banners/sponsor-2.png").map { SampleData.MEDIA + it },
            map.getParcelableArrayListExtra<Banner>("SPONSORS")!!.map { it.link })
        // RACE_DATA holds the race as JSON; Gson parses it back so the name, id, params URL and
        // its event's name, database and club flag can be compared.
        val race = Gson().fromJson(map.getStringExtra("RACE_DATA"), Race::class.java)
        assertEquals(listOf(sprint.name, sprint.id.toString(), sprint.paramsUrl()), listOf(race.name, race.id, race.params_url))
        assertEquals(listOf("Fjord Week", SampleData.EVENT_DB, false), listOf(race.event.name, race.event.database, race.event.isClubEvent))

        // A long press starts the map again, this time asking for course laying.
        row("Harbour Sprint").performLongClick()
        assertTrue(startedMap().getBooleanExtra("OPEN_MAP_WITH_COURSE_LAYING", false))
    }
}
