/*
 * Shows one event's races as a list with sticky headers, along with a header holding the event's
 * name, dates, country flag, location, description, a map or cover image and rotating sponsor
 * banners. On resume the activity picks the event from a view link or from the launching intent
 * and asks a lazily built RacesPresenter for data. The presenter reports back through
 * racesRefreshed and onRaceDetails. Two Handler runnables keep work going while the screen is
 * visible: one reloads the list while the event has not ended, and one cycles the banners. onPause
 * removes both runnables, and onResume starts them again.
 */
package com.gallato.mobile.races

import android.content.Intent
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.brandongogetap.stickyheaders.StickyLayoutManager
import com.bumptech.glide.GenericRequestBuilder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.StreamEncoder
import com.bumptech.glide.load.resource.file.FileToStreamDecoder
import com.caverock.androidsvg.SVG
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.gallato.androidlib.AbstractTracActivity
import com.gallato.androidlib.ApplicationSettings
import com.gallato.androidlib.svgdecoder.SvgDecoder
import com.gallato.androidlib.svgdecoder.SvgDrawableTransCoder
import com.gallato.androidlib.svgdecoder.SvgSoftwareLayerSetter
import com.gallato.androidlib.utils.OnRowClickListener
import com.gallato.mobile.BuildConfig
import com.gallato.mobile.R
import com.gallato.mobile.races.models.ClassItem
import com.gallato.mobile.races.models.EventDetails
import com.gallato.mobile.races.models.ListItem

import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class RacesActivity : AbstractTracActivity(), RacesPresenter.ViewInterface, OnRowClickListener, OnMapReadyCallback {

    private var racesPresenter: RacesPresenter? = null

    /**
     * Created on the first racesRefreshed call only, so code that uses it with !! must run after
     * the first list arrives.
     */
    private var adapter: RacesAdapter? = null
    /**
     * Set on the first list refresh, true while the event's end day has not yet passed; it decides
     * whether racesRefreshRunner posts itself again.
     */
    private var autoRefresh = false
    private var refreshHandler: Handler? = null
    /**
     * The delay between list reloads, in milliseconds, clamped to at least one second: a setting
     * of 0 gives 1000 and a setting of 30 gives 30000.
     */
    private var refreshIntervalMs: Int = 0
    /**
     * Filled by onRaceDetails; onMapReady also reads it, so the marker is placed by whichever of
     * the two callbacks runs last.
     */
    private var eventLocation: LatLng? = null
    private var map: GoogleMap? = null
    /**
     * An SVG image pipeline built in onCreate and used only for the country flag.
     */
    private var requestBuilder: GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable>? = null
    /**
     * Set only when there are two or more banners; it lets sponsorChangeRunner reschedule itself
     * and lets onPause remove it.
     */
    private var sponsorsRunning = false
    private var sponsorCounter = 0
    private var sponsorHandler: Handler? = null
    /**
     * firstClick and clickCount count rapid taps on the race header view within a three second
     * window.
     */
    private var firstClick = 0L
    private var clickCount = 0
    /**
     * Once a link has been handled, later resumes ignore the link's race segment.
     */
    private var launchedOnce = false

    /**
     * Guards the one-time setup in racesRefreshed: end-time check, header name, adapter, layout
     * manager and banners.
     */
    private var firstRun = true

    //Called when the activity is first created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.races)

        refreshIntervalMs = Math.max(ApplicationSettings.RACES_REFRESH_INTERVAL_SECONDS, 1) * 1000
        refreshHandler = Handler()
        sponsorHandler = Handler()


        // Glide chain that fetches a Uri as an InputStream, decodes it with SvgDecoder and
        // transcodes the SVG to a PictureDrawable; the cache decoder reads the disk-cached source
        // file back as a stream.
        requestBuilder = Glide.with(this)
                .using(Glide.buildStreamModelLoader(Uri::class.java, this), InputStream::class.java)
                .from(Uri::class.java)
                .`as`(SVG::class.java)
                .transcode(SvgDrawableTransCoder(), PictureDrawable::class.java)
                .sourceEncoder(StreamEncoder())
                .cacheDecoder(FileToStreamDecoder(SvgDecoder()))
                .decoder(SvgDecoder())
                .animate(android.R.anim.fade_in)
                .listener(SvgSoftwareLayerSetter()) as GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable>?


        (supportFragmentManager.
                findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)


        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener{ onBackPressed()}

        if(BuildConfig.APPLICATION_ID == "com.gallato.boldor"){
            findViewById<ImageView>(R.id.gallatoLogo).visibility = View.GONE
        }
    }

    /**
     * Turns off the map toolbar and zoom buttons. If event details arrived before the map was
     * ready, it places the marker and tilts the camera to 50 degrees at zoom 15.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map!!.uiSettings.isMapToolbarEnabled = false
        map!!.uiSettings.isZoomControlsEnabled = false
        if(eventLocation != null) {
            map?.addMarker(MarkerOptions().position(eventLocation!!))
            map!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                    .target(eventLocation)
                    .tilt(50f)
                    .zoom(15f)
                    .build()))
        }
    }

    /**
     * Built lazily and initialized with this view on first access, so every later call goes to the
     * same presenter.
     */
    private val presenter: RacesPresenter
        get() {
            if (null == racesPresenter) {
                racesPresenter = RacesPresenter()
                racesPresenter!!.initialize(this)
            }
            return racesPresenter!!
        }

    public override fun onResume() {
        super.onResume()

        val organizations_uuid = ""

        if (!TextUtils.isEmpty(organizations_uuid)) {
            if (!presenter.isClub) {
                presenter.getRaceDetails(organizations_uuid, null)
            }
            findViewById<ImageView>(R.id.toolbarBack).visibility = View.GONE
        } else {
            // a VIEW intent with data is fully handled by its link and skips the intent variables
            var handledLink = false
            // Only an ACTION_VIEW intent that carries data is treated as a link; any other intent
            // falls through to setVariables below.
            if(intent.action != null && intent.action == Intent.ACTION_VIEW && intent.data != null) {
                handledLink = true
                val data = intent.data!!
                // in gallato://<event>/<race> the event is the link's host
                val segments = if (data.scheme == "gallato" && !data.host.isNullOrEmpty()) listOf(data.host!!) + data.pathSegments else data.pathSegments
                for(item in segments) {
                    Log.i("segment",item)
                }

                // For gallato links, segment 0 is the event uuid. Segment 1, a race uuid, is
                // passed only until a link has been handled once, so later resumes load the event
                // alone.
                if(data.scheme == "gallato" && segments.size > 0) {
                    // keepHistory changes only when the query parameter is present; any value
                    // other than "true" sets it false.
                    val keepHistoryString = data.getQueryParameter("keepHistory")
                    if(keepHistoryString != null) {
                        presenter.keepHistory = keepHistoryString == "true"
                    }
                    val eventUuid = segments[0]
                    var uuid: String? = null
                    if(segments.size > 1 && !launchedOnce) {
                        uuid = segments[1]
                    }
                    presenter.getRaceDetails(eventUuid, uuid)
                    launchedOnce = true
                } else if(segments.size == 4) {
                    presenter.getRaceDetails(segments[3], null)
                }else if(segments.size > 0 && segments[0] == "viewer") {
                    // viewer links need no further request
                }else{
                    Toast.makeText(this, "Url not complete", Toast.LENGTH_LONG).show()
                }

            }

            // Without a link, the presenter reads its variables from the intent. A club screen
            // then loads the race list directly, and any other screen loads the event details.
            if (!handledLink) {
                presenter.setVariables(intent)

                if (!presenter.isClub) {
                    presenter.getRaceDetails(null, null)
                } else {
                    presenter.refreshRacesList(null, null)
                }
            }
        }

        if (presenter.isClub) {
            findViewById<LinearLayout>(R.id.mapExtras).visibility = View.GONE
        }

        // Starts the reload loop again after onPause removed it; autoRefresh stays false until the
        // first list has arrived.
        if (autoRefresh) {
            racesRefreshRunner.run()
        }

        // Loads one banner on every resume, and keeps cycling only if sponsorsRunning is already
        // true.
        sponsorChangeRunner.run()
    }

    override fun onPause() {
        super.onPause()

        // Removes only what was posted, so the runnables do not fire while the activity is paused.
        if (autoRefresh) {
            refreshHandler!!.removeCallbacks(racesRefreshRunner)
        }

        if(sponsorsRunning) {
            sponsorHandler!!.removeCallbacks(sponsorChangeRunner)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val sponsors = findViewById<ImageView>(R.id.sponsors)
        // Stops any banner load still bound to the sponsors view when the activity is destroyed.
        Glide.clear(sponsors)
    }


    /**
     * Receives each list from the presenter. The first call also does one-time setup; every call
     * replaces the adapter's items while keeping the scroll position and toggles between the list
     * and the empty message.
     */
    override fun racesRefreshed(items: List<ListItem>) {
        if (firstRun) {
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            try {
                if (presenter.event?.endTime != null) {
                    // The end date gets the day's last second appended so that autoRefresh stays
                    // on through the final day; a date that does not parse leaves autoRefresh
                    // false.
                    val d = df.parse(presenter.event?.endTime + " 23:59:59")

                    autoRefresh = d.time > System.currentTimeMillis()
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            if (autoRefresh) {
                racesRefreshRunner.run()
            }

            // The literal text "null" is treated like a missing name.
            if(presenter.event != null && presenter.event?.name != null && presenter.event?.name != "null") {
                findViewById<TextView>(R.id.headerEventName).text = presenter.event!!.name
            }


            firstRun = false

            // The event type is taken from the first source present: eventDetails, then eventInfo,
            // then event, otherwise null.
            val type = if (presenter.eventDetails != null) {
                presenter.eventDetails?.EventTypeName
            } else if (presenter.eventInfo != null) {
                presenter.eventInfo?.type
            }else if(presenter.event != null) {
                presenter.event!!.type
            }else null

            adapter = RacesAdapter(ArrayList(), this,false, type)
            val layoutManager = StickyLayoutManager(this, adapter!!)
            layoutManager.elevateHeaders(false)
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter



            // One banner is loaded once; two or more start the rotation; an empty list leaves the
            // sponsors view unchanged.
            if(presenter.banners != null) {
                when (presenter.banners!!.size) {
                    1 -> {
                        findViewById<ImageView>(R.id.sponsors).visibility = View.VISIBLE

                        Glide.with(this).load(presenter.banners!![0].getLink()).crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(findViewById<ImageView>(R.id.sponsors))
                    }
                    in 2..Int.MAX_VALUE -> {
                        findViewById<ImageView>(R.id.sponsors).visibility = View.VISIBLE
                        sponsorHandler!!.post(sponsorChangeRunner)
                        sponsorsRunning = true
                    }
                }
            }
        }

        // The layout manager's state is saved before refreshList and restored after it, so reloads
        // do not jump the list back to the top.
        val recyclerState = findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.onSaveInstanceState()!!

        dismissIndefiniteProgressDialog()


        if(!presenter.isClub) {
            // Club screens skip this step; other screens expect eventInfo to be set by now.
            adapter!!.enableNotifications(presenter.eventInfo!!.enable_notifier)
        }

        adapter!!.refreshList(items)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.onRestoreInstanceState(recyclerState)


        if (items.isEmpty()) {
            findViewById<FrameLayout>(R.id.yesRaces).visibility = View.GONE
            findViewById<TextView>(R.id.noRaces).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.yesRaces).visibility = View.VISIBLE
            findViewById<TextView>(R.id.noRaces).visibility = View.GONE
        }
    }

    /**
     * Fills the event header from the details. The coordinates are kept for the map, and a cover
     * image, when present, replaces the map.
     */
    override fun onRaceDetails(eventDetails: EventDetails) {

        loadCountryFlag(eventDetails.Country!!)

        findViewById<TextView>(R.id.location).text = eventDetails.EventDestination
        findViewById<TextView>(R.id.description).text = eventDetails.HTMLContent

        if(eventDetails.lat != null && eventDetails.lon != null) {
            eventLocation = LatLng(eventDetails.lat.toDouble(), eventDetails.lon.toDouble())
        }

        // Covers the case where the map was ready first; this path zooms to 11 with no tilt,
        // unlike onMapReady.
        if(map != null && eventLocation != null) {
            map?.addMarker(MarkerOptions().position(eventLocation!!))
            val mapZoom = CameraUpdateFactory.newLatLngZoom(eventLocation, 11f)
            map!!.animateCamera(mapZoom)
        }

        // Equal dates show a single "d MMM yyyy". Dates in the same month show as "d - d MMM
        // yyyy", and dates in different months show as "d MMM - d MMM yyyy".
        if (eventDetails.StartDate != null && eventDetails.EndDate != null) {
            if (eventDetails.StartDate != eventDetails.EndDate) {
                findViewById<TextView>(R.id.headerDatesName).text = String.format("%s - %s",
                        startDate(eventDetails.StartDate!!, !isSameMonth(eventDetails.StartDate!!, eventDetails.EndDate!!)),
                        endDate(eventDetails.EndDate!!))
            } else {
                findViewById<TextView>(R.id.headerDatesName).text = endDate(eventDetails.EndDate!!)
            }
        }

        // With a cover image, the map frame is hidden and the logo moves from the end side to the
        // start side of its parent.
        if(eventDetails.cover_image != null) {
            findViewById<FrameLayout>(R.id.mapFrame).visibility = View.GONE
            findViewById<ImageView>(R.id.coverImage).visibility = View.VISIBLE

            val params = findViewById<ImageView>(R.id.gallatoLogo).layoutParams as RelativeLayout.LayoutParams

            params.removeRule(RelativeLayout.ALIGN_PARENT_END)
            params.addRule(RelativeLayout.ALIGN_PARENT_START)

            // Glide loads are skipped once the activity is destroyed, because this callback can
            // arrive late.
            if(!isDestroyed) {
                Glide.with(this).load("https://media.example/"+eventDetails.cover_image).fitCenter().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(findViewById<ImageView>(R.id.coverImage))
            }
        }
    }

    /**
     * Dispatches on the type of object the adapter passes in. A String reloads the list. Race and
     * subscription clicks go to the presenter. Taps on the race header view are counted.
     */
    override fun onRowClick(item: Any) {
        if (item is String) {
            presenter.refreshRacesList(null, null)
        } else if (item is RacesAdapter.RaceClick) {
            presenter.startTracMapActivity(item.race, item.isLongClick, this,null)
        } else if (item is RacesAdapter.SubscriptionClick) {
            presenter.subscribeClick(item)
        } else if(item is View && item.id == R.id.race_header_text) {
            // A tap more than 3000 ms after the first tap of a run restarts the count.
            if(firstClick > 0 && firstClick + 3000 < System.currentTimeMillis()) {
                firstClick = 0
                clickCount = 0
            }

            if(clickCount == 0) {
                firstClick = System.currentTimeMillis()
            }

            // clickCount is checked before it is incremented, so updatePrivileges runs on the
            // eleventh tap within three seconds of the first tap.
            if(clickCount == 10) {
                adapter!!.updatePrivileges()
                firstClick = 0
                clickCount = 0
                Toast.makeText(this, "Everything enabled", Toast.LENGTH_LONG).show()
            }
            clickCount++
        }
    }

    /**
     * A class row opens the map for its race, filtered to that class's id.
     */
    override fun onRowClick(object1: Any, object2: Any) {
        if (object2 is ClassItem) {
            presenter.startTracMapActivity(object2.race, false, this,object2.raceClassItem.id)
        }
    }

    /**
     * Each run reloads the list, shows the refreshing dialog and, while autoRefresh holds, posts
     * itself again after refreshIntervalMs; racesRefreshed dismisses the dialog.
     */
    private val racesRefreshRunner = object : Runnable {
        override fun run() {
            presenter.refreshRacesList(null, null)
            showIndefiniteProgressDialog(R.string.races_refreshing)
            if (autoRefresh) {
                refreshHandler!!.postDelayed(this, refreshIntervalMs.toLong())
            }
        }
    }

    /**
     * Shows the banner at sponsorCounter, then advances the counter and wraps it to 0 at the end.
     * With three banners it shows 0, 1, 2, 0 and so on, every 2000 ms while sponsorsRunning is
     * set.
     */
    private val sponsorChangeRunner = object : Runnable {
        override fun run() {
            if (presenter.banners != null && !presenter.banners!!.isEmpty()) {
                // A counter equal to the list size is stepped back to the last index before it is
                // used as an index.
                if (presenter.banners!!.size == sponsorCounter) {
                    sponsorCounter -= 1
                }
                if (!isDestroyed) {
                        Glide.with(this@RacesActivity).load(presenter.banners!![sponsorCounter].getLink()).crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(findViewById<ImageView>(R.id.sponsors))
                }

                sponsorCounter++

                if (sponsorCounter == presenter.banners!!.size) {
                    sponsorCounter = 0
                }

                if (sponsorsRunning) {
                    sponsorHandler!!.postDelayed(this, 2000)
                }

            }
        }
    }

    /**
     * The country code is upper-cased and put into the flag image address, then loaded through the
     * SVG pipeline.
     */
    private fun loadCountryFlag(country: String) {
        val address = String.format("https://media.example/viewer/images/flags-svg-4x3/%s.svg", country.toUpperCase())
        val uri = Uri.parse(address)
        requestBuilder!!
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .load(uri)
                .into(findViewById<ImageView>(R.id.country))
    }

    /**
     * Formats a "yyyy-MM-dd" date as its day alone, or as day and short month when includeMonth is
     * set. It returns null if the date does not parse.
     */
    private fun startDate(date: String, includeMonth: Boolean): String? {
        val f = SimpleDateFormat("yyyy-MM-dd")
        try {
            val d = f.parse(date)
            val p = SimpleDateFormat(if (includeMonth) "d MMM" else "d")
            return p.format(d)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return null

    }

    /**
     * Formats a "yyyy-MM-dd" date as "d MMM yyyy", or returns null if it does not parse.
     */
    private fun endDate(date: String): String? {
        val f = SimpleDateFormat("yyyy-MM-dd")
        try {
            val d = f.parse(date)
            val p = SimpleDateFormat("d MMM yyyy")
            return p.format(d)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Compares only the Calendar MONTH field of the two dates. If either date fails to parse it
     * returns true, so the start date is then shown without its month.
     */
    private fun isSameMonth(startDate: String, endDate: String): Boolean {
        val f = SimpleDateFormat("yyyy-MM-dd")
        try {
            val start = f.parse(startDate)
            val end = f.parse(endDate)

            val startCalendar = Calendar.getInstance()
            startCalendar.time = start
            val startMonth = startCalendar.get(Calendar.MONTH)

            val endCalendar = Calendar.getInstance()
            endCalendar.time = end
            val endMonth = endCalendar.get(Calendar.MONTH)

            return startMonth == endMonth
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return true
    }


}
