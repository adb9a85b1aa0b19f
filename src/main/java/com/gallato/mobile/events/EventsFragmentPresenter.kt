/*
 * Fetches event lists over HTTP, parses the JSON with Gson, and delivers the result to the view
 * through listReady. Both initialize overloads must run before getEvents or getClubEvents, because
 * the lateinit activity and view are read there. Each fetch starts on the main thread. The
 * blocking network call and parsing run inside GlobalScope.async, and awaiting them hands the list
 * back to the main thread. Every event gets a search string built from its name, location and
 * type, and club events are also flagged. getCurrentDayEventIndex picks a starting position in a
 * loaded list.
 */
package com.gallato.mobile.events

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.gallato.androidlib.base.BaseHttpClient
import com.gallato.androidlib.base.BaseInterface
import com.gallato.androidlib.base.BasePresenter
import com.gallato.androidlib.map.model.Event
import com.gallato.androidlib.map.model.Events
import com.gallato.androidlib.utils.Helper
import com.gallato.mobile.BaseApplication
import com.gallato.mobile.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.Request
import org.joda.time.LocalDate
import java.util.Locale

class EventsFragmentPresenter : BasePresenter() {
    /**
     * Used for toasts and the isFinishing checks; set only by initialize(AppCompatActivity).
     */
    private lateinit var activity: AppCompatActivity
    private lateinit var mView: ViewInterface

    override fun <A : BaseInterface> initialize(viewInterface: A) {
        // A view that does not implement ViewInterface makes this cast throw ClassCastException.
        mView = viewInterface as ViewInterface
    }

    fun initialize(parentActivity: AppCompatActivity) {
        activity = parentActivity
    }

    fun getEvents() {
        // Returns before any coroutine starts, so listReady is not called when offline.
        if (!BaseApplication.hasInternet) {
            if (!activity.isFinishing) {
                Toast.makeText(
                    activity,
                    "No internet connection",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // Launching on Main keeps listReady and the toasts on the UI thread, while the async block
        // runs on GlobalScope's default dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val events = GlobalScope.async {
                    val responseString =
                        BaseHttpClient.get().newCall(
                            Request.Builder().url(
                                BaseApplication.context.resources.getString(R.string.events_url)
                            ).build()
                        ).execute().body!!.string()

                    val list = Helper.arrayToList(
                        Gson().fromJson(responseString, Events::class.java).events
                    )

                    for (event in list) {
                        // Joins the lowercased name, location and type with single spaces before
                        // Helper.stripAccents; for example "Café", "Oslo", "Jazz" become "café
                        // oslo jazz" first.
                        event.searchString =
                            Helper.stripAccents("${event.name.lowercase(Locale.getDefault())} ${event.location.lowercase(Locale.getDefault())} ${event.type.lowercase(Locale.getDefault())}")
                    }

                    list
                }.await()

                mView.listReady(events)
            } catch (e: Exception) {
                e.printStackTrace()
                if (!activity.isFinishing) {
                    Toast.makeText(activity, "Could not load events", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun getClubEvents() {
        if (!BaseApplication.hasInternet) {
            Toast.makeText(activity, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                val events = GlobalScope.async {

                    val responseString =
                        BaseHttpClient.get().newCall(
                            Request.Builder()
                                .url(
                                    "https://clubs.example/rest-api/clubs.json"
                                ).build()
                        ).execute().body!!.string()

                    val eventList = Gson().fromJson(responseString, Events::class.java)


                    // Club events are flagged here and searchable by name, location and type too.
                    for (event in eventList.events) {
                        // Set on the parsed array before conversion, so every event in the
                        // delivered list carries the flag.
                        event.isClubEvent = true
                        event.searchString =
                            Helper.stripAccents("${event.name.lowercase(Locale.getDefault())} ${event.location.lowercase(Locale.getDefault())} ${event.type.lowercase(Locale.getDefault())}")
                    }

                    Helper.arrayToList(eventList.events)
                }.await()


                mView.listReady(events)
            } catch (e: Exception) {
                e.printStackTrace()
                if (!activity.isFinishing) {
                    Toast.makeText(activity, "Could not load events", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns the position of the first event where Helper.daysBetweenDates(startDate, today) is
     * zero or more; for three events where only the third passes, the result is 2.
     */
    fun getCurrentDayEventIndex(events: List<Event>): Int {
        val today = LocalDate()
        var index = 0
        for (event in events) {
            if (Helper.daysBetweenDates(event.startDate, today) >= 0) {
                return index
            }
            index++
        }
        // Also returned for an empty list or when no event passes, which is the same value as when
        // the first event passes.
        return 0
    }

    override fun pause() {}

    override fun resume() {}

    interface ViewInterface : BaseInterface {
        /**
         * Called on the main thread with the parsed list after a successful fetch.
         */
        fun listReady(events: List<Event>)
    }

    companion object {
        private val TAG: String = EventsFragmentPresenter::class.java.simpleName
    }
}
