/*
 * Loads an event's races from a JSON endpoint, groups the visible ones under date headers for the
 * view, and opens the map screen for a chosen race. Each network method launches a GlobalScope
 * coroutine on the main thread, does the HTTP work in an IO async block, and calls the view only
 * after awaiting it. initialize must run first, because mView and activity are lateinit.
 * setVariables fills the event, token and club flag from the intent. getRaceDetails fetches event
 * details, then calls refreshRacesList with the details' race link, which can open one race by id.
 * The subscription toggle posts or deletes through eventInfo's subscriber service and keeps each
 * race's subscription id in shared preferences.
 */
package com.gallato.mobile.races

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.gallato.androidlib.App
import com.gallato.androidlib.base.BaseInterface
import com.gallato.androidlib.base.BasePresenter
import com.gallato.androidlib.map.TracMapActivity
import com.gallato.androidlib.map.model.Event
import com.gallato.androidlib.races.Banner
import com.gallato.androidlib.races.EventInfo
import com.gallato.androidlib.races.Race
import com.gallato.androidlib.races.Races
import com.gallato.androidlib.utils.Helper
import com.gallato.mobile.BaseApplication
import com.gallato.mobile.R
import com.gallato.mobile.races.models.EventDetails
import com.gallato.mobile.races.models.HeaderItem
import com.gallato.mobile.races.models.ListItem
import com.gallato.mobile.races.models.RaceSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale

/**
 * State shared across calls: event, eventToken and isClub come from setVariables, while eventInfo
 * and banners are filled by refreshRacesList and then read by the subscription requests and the
 * map launch.
 */
class RacesPresenter : BasePresenter() {
    private lateinit var mView: ViewInterface

    private lateinit var activity: AppCompatActivity
    /**
     * The setter ends by storing value exactly as given, so a null banners list from the API
     * leaves this null; it reaches the map screen as the SPONSORS extra.
     */
    var banners: List<Banner>? = null
        internal set(value) {
            if (field == null)
                field = ArrayList()

            field = value
        }
    var eventInfo: EventInfo? = null
    var event: Event? = null
    /**
     * When false, refreshRacesList skips updating the list and startTracMapActivity finishes the
     * current activity after launching the map.
     */
    var keepHistory: Boolean = true
    /**
     * Read from the EVENT_TOKEN extra and appended to the races URL as a token query parameter.
     */
    private var eventToken: String? = null
    var eventDetails: EventDetails? = null
    /**
     * Chooses the sort direction of races in refreshRacesList.
     */
    var isClub = false

    /**
     * A non-null schemeUrl replaces the event's races_url entirely and the token is then not
     * appended; a non-null raceId auto-opens that race once the list is built. Any failure is
     * printed and logged with the URL, and the view is not called.
     */
    fun refreshRacesList(schemeUrl: String?, raceId: String?) {
        if (!BaseApplication.hasInternet) {
            Toast.makeText(activity, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            // Declared outside the async block so the catch can log whichever URL was being
            // fetched; it stays empty if the failure happens before assignment.
            var url = ""

            try {
                // Filled on the IO thread and read only after job.await(), so the main thread sees
                // the finished list.
                val value: ArrayList<ListItem> = ArrayList()
                val job = async(Dispatchers.IO) {
                    if (schemeUrl == null) {
                        // With no races URL the block returns early, leaving value empty, and the
                        // view still receives that empty list.
                        if (this@RacesPresenter.event!!.races_url == null)
                            return@async

                        // Example: races_url "races?a=1" with token "abc" gives
                        // "races?a=1&token=abc"; "races" gives "races?token=abc".
                        url = if (eventToken == null)
                            this@RacesPresenter.event!!.races_url
                        else if (this@RacesPresenter.event!!.races_url!!.contains("?"))
                            "${this@RacesPresenter.event!!.races_url}&token=${eventToken}"
                        else
                            "${this@RacesPresenter.event!!.races_url}?token=${eventToken}"
                    }
                    else {
                        url = schemeUrl
                    }

                    Log.w("URL", url)
                    val client = OkHttpClient()
                    val request = Request.Builder().url(url).build()
                    val response = client.newCall(request).execute()
                    // A null body throws here and lands in the catch below; the status code is not
                    // checked, so Gson parses whatever body arrives.
                    val respJson = response.body!!.string()
                    val races = Gson().fromJson(respJson, Races::class.java)

                    // keep the event info and banners; an event missing from the intent is built from the API data below
                    eventInfo = races.event
                    banners = races.banners

                    // With a scheme URL the event is rebuilt from the API's event info, but it
                    // replaces the presenter's event only when none was set, so an event from the
                    // intent is kept.
                    if (schemeUrl != null) {
                        val newEvent=Event()
                        newEvent.endTime=races.event.endtime
                        newEvent.id=races.event.id
                        newEvent.name=races.event.name
                        newEvent.database=races.event.database
                        newEvent.startTime=races.event.starttime
                        newEvent.type=races.event.type
                        newEvent.races_url=schemeUrl

                        if (this@RacesPresenter.event == null) {
                            this@RacesPresenter.event=newEvent
                        }
                    }

                    // Keeps every race whose visibility is anything other than HIDDEN.
                    var visibleRaces = Helper.filter(
                        (races.races)
                    ) { element ->
                        element!!.visibility != Race.RaceStatus.HIDDEN
                    }

                    // club races newest first, others oldest first
                    visibleRaces.sortWith(Comparator { r1: Race, r2: Race ->
                        if (isClub) {
                            r2.expectedStartTime.compareTo(r1.expectedStartTime)
                        } else {
                            r1.expectedStartTime.compareTo(r2.expectedStartTime)
                        }
                    }
                    )

                    // Sections only record which dates already have a header; races are added to
                    // the last section, which is correct because the sort above keeps same-date
                    // races adjacent.
                    var sections=ArrayList<RaceSection>()
                    val it = visibleRaces.iterator()
                    while (it.hasNext()) {
                        val race = it.next()
                        // The map launch later reads isClubEvent and database from this event.
                        race.event=this@RacesPresenter.event
                        var hasSection=false
                        for (section in sections) {
                            // Example: races Mon 09:00, Mon 14:00, Tue 10:00 produce header Mon,
                            // race, race, header Tue, race.
                            if (Helper.isSameDate(race.expectedRaceStartDate, section.startDate)) {
                                hasSection=true
                                break
                            }
                        }

                        if (!hasSection) {
                            val section_header = RaceSection(
                                race.expectedRaceStartDate.toString("EEEE, d MMMM yyyy", Locale.getDefault()),
                                race.expectedRaceStartDate)
                            sections.add(section_header)

                            // Header text uses the device locale for weekday and month names;
                            // HeaderItem carries no race, so it never matches a raceId below.
                            value.add(HeaderItem(null,race.expectedRaceStartDate.toString("EEEE, d MMMM yyyy", Locale.getDefault())))
                        }
                        sections.last().addRaces(race)

                        value.add(ListItem(race,null,false))
                    }
                }

                job.await()

                // With keepHistory false the list is not shown, but a requested raceId is still
                // auto-opened.
                if (keepHistory)
                    mView.racesRefreshed(value)

                if (raceId != null) {
                    // The race opens only when exactly one item matches; no match or duplicate ids
                    // open nothing.
                    var matches = value.filter { it.race?.id == raceId }
                    var match = if (matches.size == 1) matches[0] else null
                    if (match != null)
                        startTracMapActivity(match.race, false, activity, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Crashlytics.log(Log.ERROR, url, e.message)
            }
        }
    }
    /**
     * A null webId falls back to the presenter event's webId; if that event is null too, the
     * exception is caught and logged. On success the details go to the view, are stored, and then
     * drive refreshRacesList.
     */
    fun getRaceDetails(webId: String?, raceId: String?) {
        if (!BaseApplication.hasInternet) {
            Toast.makeText(activity, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            var url = ""

            try {
                val job = async(Dispatchers.IO) {
                    url = "https://events-bucket.example/rest-api/events/${webId ?: (this@RacesPresenter.event!!.webId)}.json"
                    val client = OkHttpClient()
                    val request = Request.Builder().url(url).build()
                    val response = client.newCall(request).execute()
                    val respJson = response.body!!.string()
                    Log.d("RaceUrl", url)
                    Log.d("RaceDat", respJson)
                    val jObjectRaceData = JSONObject(respJson)

                    // Only the "Event" object of the response is parsed; JSONObject.get throws
                    // when that key is absent, which the catch handles.
                    Gson().fromJson(jObjectRaceData.get("Event").toString(), EventDetails::class.java)
                }

                val result = job.await()
                mView.onRaceDetails(result)
                this@RacesPresenter.eventDetails=result

                // RaceLinkJson becomes schemeUrl, so the list is fetched from the details' link;
                // when it is null the event's own races_url is used instead.
                refreshRacesList(result.RaceLinkJson, raceId)
            } catch (e: Exception) {
                e.printStackTrace()
                Crashlytics.log(Log.ERROR, url, e.message)
            }
        }
    }

    /**
     * The preferences map race id to subscription id, and a stored id decides between
     * unsubscribing and subscribing. The icon flips at once, before the request finishes; offline,
     * the helper shows a toast and the early return leaves the icon unchanged. A failed request
     * puts the icon back in the helper's catch.
     */
    fun subscribeClick(subscriptionClick: RacesAdapter.SubscriptionClick) {

        val sharedPrefs = BaseApplication.context.getSharedPreferences(BaseApplication.context.resources.getString(R.string.pref_subscriptions), Context.MODE_PRIVATE)
        val id = sharedPrefs.getString(subscriptionClick.race.id, null)
        val imageView = subscriptionClick.view as ImageView
        if (id == null) {
            subscribeToRace(subscriptionClick)
            if (!BaseApplication.hasInternet) return
            imageView.setImageResource(R.drawable.ic_notifications_black_24dp)
            imageView.drawable.setColorFilter(ContextCompat.getColor(BaseApplication.context, R.color.progressColor), PorterDuff.Mode.SRC_ATOP)
        } else {
            unsubscribeFromRace(subscriptionClick, id)
            if (!BaseApplication.hasInternet) return
            imageView.setImageResource(R.drawable.ic_notifications_off_black_24dp)
            imageView.drawable.setColorFilter(ContextCompat.getColor(BaseApplication.context, R.color.textTertiery), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Posts the Firebase token, target type Race, the race id and platform android as form fields
     * to subscriber_service plus ".json"; eventInfo must already be loaded by refreshRacesList.
     */
    private fun subscribeToRace(subscriptionClick: RacesAdapter.SubscriptionClick) {
        if (!BaseApplication.hasInternet) {
            Toast.makeText(activity, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                val job = async(Dispatchers.IO) {
                    val token = FirebaseInstanceId.getInstance().token

                    val client = OkHttpClient()
                    val formBody = FormBody.Builder()
                    assert(token != null)
                    // A null token throws here, which resets the icon to unsubscribed in the
                    // catch.
                    formBody.add("mobile_subscription[token]", token!!)
                    formBody.add("mobile_subscription[target_type]", "Race")
                    formBody.add("mobile_subscription[target_id]", subscriptionClick.race.id)
                    formBody.add("mobile_subscription[platform]", "android")

                    val body = formBody.build()
                    val request = Request.Builder().url("${eventInfo!!.subscriber_service}.json").post(body).build()
                    val response = client.newCall(request).execute()
                    val respJson = response.body!!.string()
                    val returnData = JSONObject(respJson)
                    // optInt yields 0 when the response has no id, so "0" would be stored and
                    // later sent as the id to delete.
                    returnData.optInt("id").toString()
                }

                val id = job.await()
                val sharedPrefs = BaseApplication.context.getSharedPreferences(BaseApplication.context.resources.getString(R.string.pref_subscriptions), Context.MODE_PRIVATE)
                val editor = sharedPrefs.edit()

                Log.w("subscribed", subscriptionClick.race.id)
                editor.putString(subscriptionClick.race.id, id)
                editor.apply()
            } catch (e: Exception) {
                val imageView = subscriptionClick.view as ImageView
                imageView.setImageResource(R.drawable.ic_notifications_off_black_24dp)
                imageView.drawable.setColorFilter(ContextCompat.getColor(BaseApplication.context, R.color.textTertiery), PorterDuff.Mode.SRC_ATOP)
                e.printStackTrace()
            }

        }
    }

    /**
     * Sends DELETE to subscriber_service/<id>.json; 204 and 404 both count as unsubscribed, and
     * any other status throws so the icon returns to the subscribed look.
     */
    private fun unsubscribeFromRace(subscriptionClick: RacesAdapter.SubscriptionClick, subscriptionId: String?) {
        if (!BaseApplication.hasInternet) {
            Toast.makeText(activity, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }

        GlobalScope.launch(Dispatchers.Main) {
            try {
                val job = async(Dispatchers.IO) {
                    val client = OkHttpClient()

                    val request = Request.Builder().url("${eventInfo!!.subscriber_service}/$subscriptionId.json").delete().build()
                    val response = client.newCall(request).execute()
                    response.close()

                    // The status code comes from the response line, so it is still readable after
                    // close().
                    if (response.code == 404 || response.code == 204) {
                        return@async response.code
                    }
                    else throw Exception("Not expected response")
                }

                job.await()
                val sharedPrefs = BaseApplication.context.getSharedPreferences(BaseApplication.context.resources.getString(R.string.pref_subscriptions), Context.MODE_PRIVATE)
                val editor = sharedPrefs.edit()

                Log.d("unsubscribed", subscriptionClick.race.id)
                // Putting null removes the key, so the next click on this race subscribes again.
                editor.putString(subscriptionClick.race.id,null)
                editor.apply()
            } catch (e: Exception) {
                val imageView = subscriptionClick.view as ImageView
                imageView.setImageResource(R.drawable.ic_notifications_black_24dp)
                imageView.drawable.setColorFilter(ContextCompat.getColor(BaseApplication.context, R.color.primaryDark), PorterDuff.Mode.SRC_ATOP)
                e.printStackTrace()
            }

        }
    }

    /**
     * Needs Play services; otherwise their error dialog is shown and nothing starts. The race is
     * trimmed to name, id, params URL and a small event before being sent as JSON, and the
     * presenter's event must be non-null because its name is read with !!.
     */
    fun startTracMapActivity(race: Race?, openInCourseLayingMode: Boolean, activity: Activity, classUUID: String?) {
        if (race == null) {
            Log.w(TAG, "Unable to open map view because the race parameter is null")
            return
        }


        activity.getSharedPreferences("XXXX", Context.MODE_PRIVATE).edit().apply {
            putBoolean("casey", true)
            apply()
        }

        val googleAvailability = GoogleApiAvailability.getInstance()
        val result = googleAvailability.isGooglePlayServicesAvailable(activity)
        if (result == ConnectionResult.SUCCESS) {
            val mapViewOpenIntent = Intent(activity, TracMapActivity::class.java)
            // CLEAR_TOP reuses a map activity already in the back stack rather than stacking
            // another.
            mapViewOpenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // lightweight copy of the race that is serialized to JSON
            val raceLight = Race()
            raceLight.name = race.name
            raceLight.id = race.id
            raceLight.params_url = race.params_url

            // create a new lightweight version of the Event
            val eventLight = Event()
            eventLight.isClubEvent = race.event.isClubEvent
            eventLight.database = race.event.database
            eventLight.name = event!!.name
            raceLight.event = eventLight

            mapViewOpenIntent.putExtra("RACE_DATA", Gson().toJson(raceLight))
            mapViewOpenIntent.putExtra("RACE_ID", raceLight.id)

            var openClasses: Array<String?>

            // Without a classUUID the open classes come from a preferences file named after the
            // race id: every key whose value is true, except "sortAsc". For example {A=true,
            // B=false, sortAsc=true} gives ["A"]. If none are stored, the first class in
            // classes_list is used; with no classes the launch is abandoned.
            if (classUUID == null) {
                val the_prefs = App.getInstance().getSharedPreferences(race.id, Context.MODE_PRIVATE)
                val the_map = the_prefs.all as? MutableMap<*, *>
                val storedOpenClasses: MutableMap<Any?, Any?>? = the_map?.filter { it.value == true && it.key != "sortAsc" }?.toMutableMap()

                if (storedOpenClasses != null && storedOpenClasses!!.isNotEmpty()) {
                    openClasses = storedOpenClasses!!.keys.map { it as String? }.toTypedArray()
                } // open first class
                else if (race.classes_list != null && race.classes_list.size != 0) {
                    openClasses = arrayOf(race.classes_list[0].id!!)
                } // no classes
                else {
                    Toast.makeText(activity, "Could not load race", Toast.LENGTH_LONG).show()
                    Crashlytics.log(Log.ERROR, "Class list empty", race.url)
                    return
                }
                // Null class ids are only logged; they are still sent in the extra.
                for (c in openClasses) {
                    if (c == null)
                        Crashlytics.log(Log.ERROR, "Class is null 1", race.url)
                }
                mapViewOpenIntent.putExtra("OPEN_CLASSES", openClasses)
            } else {
                openClasses = arrayOf(classUUID)
                mapViewOpenIntent.putExtra("OPEN_CLASSES", openClasses)
                for (c in openClasses) {
                    if (c == null)
                        Crashlytics.log(Log.ERROR, "Class is null 2", race.url)
                }
            }

            mapViewOpenIntent.putExtra("OPEN_MAP_WITH_COURSE_LAYING", openInCourseLayingMode)

            // notifications are enabled only when the GallaTo notifier is used
            mapViewOpenIntent.putExtra("GALLATO_NOTIFICATIONS", eventInfo?.enable_notifier == true && eventInfo?.notifier_client_name == "gallato")
            mapViewOpenIntent.putExtra("GALLATO_NOTIFICATIONS_URL", eventInfo?.subscriber_service)
            // The cast needs banners to be an ArrayList or null; null sends a null extra.
            mapViewOpenIntent.putParcelableArrayListExtra("SPONSORS", banners as java.util.ArrayList<Banner>?)
            activity.startActivity(mapViewOpenIntent)

            Log.i("molotov", keepHistory.toString() + "")
            // Finishing here means Back from the map does not return to this list.
            if (!keepHistory) {
                activity.finish()
            }
        } else {
            googleAvailability.getErrorDialog(activity, result, 0).show()
        }
    }

    /** {@inheritDoc}  */
    override fun <A : BaseInterface> initialize(viewInterface: A) {
        // The view must implement ViewInterface and be an AppCompatActivity, or these casts throw;
        // this must be called before any other method that touches mView or activity.
        mView = viewInterface as ViewInterface
        activity = viewInterface as AppCompatActivity
    }

    /**
     * EVENT overwrites the event only when present, while the token and club flag are always
     * overwritten, becoming null and false when their extras are absent.
     */
    fun setVariables(intent: Intent) {
        if (intent.getSerializableExtra("EVENT") != null) {
            this.event = intent.getSerializableExtra("EVENT") as Event
        }

        eventToken = intent.getStringExtra("EVENT_TOKEN")
        isClub = intent.getBooleanExtra("isClub",false)
    }

    /**
     * Both callbacks are invoked on the main thread from the presenter's coroutines.
     */
    interface ViewInterface : BaseInterface {
        fun racesRefreshed(items: List<ListItem>)

        fun onRaceDetails(eventDetails: EventDetails)
    }

    /**
     * Nothing happens on pause or resume; work already launched in GlobalScope runs on regardless.
     */
    override fun pause() {}

    override fun resume() {}

    companion object {
        /**
         * Used as the log tag for the null-race warning in startTracMapActivity.
         */
        private val TAG: String = RacesPresenter::class.java.simpleName
    }
}
