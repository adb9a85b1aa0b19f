/*
 * Starts StandInServer, builds EventsActivity under Robolectric with native graphics on a 360×640
 * dp xhdpi screen, and turns the main looper through Screens.idleUntil until the first page's rows
 * and then their logos are present. The window is drawn to a PNG before the tab labels and the
 * texts of every laid-out row of both pages are printed, so the picture shows the Events page as
 * first loaded.
 */
package com.gallato.mobile

import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.gallato.mobile.events.EventsActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import standin.StandInServer

/**
 * The start (README): the stand-in server, then the app's launcher in Robolectric. It waits for
 * the events list, saves target/screenshots/events.png and prints what the screen lists.
 * Run with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // This is a lambda rather than a value, so each check looks up the first page's fragment
        // and its view again while the looper runs.
        val events = { (pager.adapter as FragmentPagerAdapter).getItem(0).view as RecyclerView }
        Screens.idleUntil { events().childCount > 0 }
        // the logos arrive a moment later
        Screens.idleUntil { (0 until events().childCount).all { i ->
            events().getChildAt(i).findViewById<android.widget.ImageView>(R.id.eventItemImage).drawable != null } }
        val file = Screens.screenshot(activity, "target/screenshots/events.png")

        val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString { tabs.getTabAt(it)!!.text.toString() })
        // withIndex pairs each printed label with its page index, 0 for Events and 1 for Clubs;
        // the labels are fixed here, not read from the tabs.
        for ((tab, name) in listOf("Events", "Clubs").withIndex()) {
            val list = (pager.adapter as FragmentPagerAdapter).getItem(tab).view as RecyclerView
            // The Clubs page may not have laid out rows yet, so each page is waited on before its
            // rows are read.
            Screens.idleUntil { list.childCount > 0 }
            println("$name tab:")
            Screens.rows(list).forEach { println("  " + it.joinToString(" | ")) }
        }
        println("Screenshot: " + file.absolutePath)
    }
}
