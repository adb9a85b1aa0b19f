/*
 * Fills one race row of a RecyclerView list: name and status text, sport icon, class-selection
 * summary, notification bell, live dot, and a countdown to the race's map publication time. bind
 * writes every view from the ListItem and the adapter's enableEverything flag, and installs click
 * listeners that wrap the race in RacesAdapter.RaceClick or SubscriptionClick objects for the row
 * listener. The holder is recycled across races, so bind sets both branches of each visibility and
 * colour choice. The countDownTimer field is the only state kept between binds. bind cancels it
 * when no countdown is due, startCountDown replaces it, and when it finishes it sends the string
 * "refreshList" to the same listener.
 */
package com.gallato.mobile.races

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.gallato.androidlib.App
import com.gallato.androidlib.races.Race
import com.gallato.androidlib.utils.OnRowClickListener
import com.gallato.mobile.BaseApplication
import com.gallato.mobile.R
import com.gallato.mobile.races.models.ListItem

import java.util.concurrent.TimeUnit

/**
 * The type argument picks the sport icon and stays fixed for the holder's lifetime.
 * showNotificationSubscription is the second condition for showing the bell.
 */
class RaceItemViewHolder(itemView: View, private val rowClickListener: OnRowClickListener, private val type: String?, private val racesAdapter: RacesAdapter, private var showNotificationSubscription: Boolean) : RecyclerView.ViewHolder(itemView) {
    private val raceItemName: TextView = itemView.findViewById(R.id.race_item_name)
    private val raceItemDate: TextView = itemView.findViewById(R.id.race_item_date)
    private val raceNotifications: ImageView = itemView.findViewById(R.id.race_notifications)
    private val raceType: ImageView = itemView.findViewById(R.id.race_type)
    private val liveDot: ImageView = itemView.findViewById(R.id.live_dot)
    private val classSelectionDetails: LinearLayout = itemView.findViewById(R.id.classSelectionDetails)
    private val classSelectionText: TextView = itemView.findViewById(R.id.classSelectionText)
    private val raceStart: ImageView = itemView.findViewById(R.id.race_start)
    private val countDown: TextView = itemView.findViewById(R.id.countDown)
    /**
     * Survives rebinding, so a recycled holder can stop the timer started for the previous race
     * instead of letting it keep writing into the reused row.
     */
    private var countDownTimer: CountDownTimer? = null

    fun bind(item: ListItem, position: Int) {
        // bind requires a race row: the non-null assertion throws if the ListItem carries no race.
        val race = item.race!!
        raceItemName.text = race.name
        // The status text is the visibility's string form plus " (ENABLED)" only when
        // enableEverything is on, the event type is not orienteering, and the race is OFFLINE or
        // UPCOMING; those are the races that mode makes openable.
        raceItemDate.text = String.format("%s%s", race.visibility, if (racesAdapter.enableEverything) {
            if (race.event.type.toLowerCase() != "orienteering" && (race.visibility == Race.RaceStatus.OFFLINE || race.visibility == Race.RaceStatus.UPCOMING))
                " (ENABLED)"
            else
                ""
        } else {
            ""
        })

        // Zero-based positions, so the first row (position 0) gets rowOdd; both colours are set so
        // a recycled row never keeps the wrong stripe.
        if (position % 2 == 0) {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.rowOdd))
        } else {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.rowEven))
        }
        // With a null type the icon view keeps whatever image it already had.
        if (type != null) {
            var drawable: Drawable? = null
            // Matching is on the lowercased type, so "Rowing" and "ROWING" both hit "rowing"; an
            // unknown type only logs and leaves drawable null.
            when (type.toLowerCase()) {
                "orienteering" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_orienteering)
                "rowing" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_rowing)
                "skiing" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_skiing_cross_country)
                "triathlon" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_triathlon)
                "adventure & multisport" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_adventure_sport)
                "equestrian" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_equestrian)
                "swimming" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_swiming)
                "kayak" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_kayak)
                "kite surfing" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_kite_surfing)
                "mountainbike" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_mountain_biking)
                "paddling" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_paddling)
                "cycling" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_cycling)
                "running" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_running)
                "sailing" -> drawable = ContextCompat.getDrawable(BaseApplication.context, R.drawable.ic_sailing)
                else -> {
                    Log.e("GallaTo Type", "Doesn't exist: $type")
                }
            }
            // The icon is replaced only when a drawable was found, tinted with the secondary text
            // colour.
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(BaseApplication.context, R.color.textSecondary), PorterDuff.Mode.SRC_ATOP)
                raceType.setImageDrawable(drawable)
            }
        }
        // The summary appears only for races with two or more classes. Selections live in a
        // preferences file named by the race id.
        if (race.classes_list != null && race.classes_list.size > 1) {
            val sharedPref = App.getInstance().getSharedPreferences(item.race!!.id, Context.MODE_PRIVATE)
            // Classes stored with the value true count as selected; "sortAsc" is the map's sort order
            val selectedClasses = sharedPref.all.filter { it.value == true && it.key != "sortAsc" }
            // Start stays disabled until at least one class is stored as true.
            raceStart.isEnabled = !selectedClasses.isEmpty()

            // For example, 2 chosen out of 5 classes fills the string resource with 2 and 5.
            classSelectionText.text = App.getInstance().resources.getString(R.string.selected_classes, selectedClasses.size, race.classes_list.size)
            classSelectionDetails.visibility = View.VISIBLE
        } else {
            classSelectionDetails.visibility = View.GONE
        }
        // For multi-class races a tap only toggles expansion and makes the adapter refilter.
        // Otherwise normal mode opens only ONLINE or REPLAY races, and enableEverything opens any
        // race whose event type is not orienteering; orienteering in that mode does nothing.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (race.classes_list != null && race.classes_list.size > 1) {
                    item.isExpanded = !item.isExpanded
                    racesAdapter.filterVisible()
                    classSelectionDetails.visibility = View.VISIBLE
                } else if (!racesAdapter.enableEverything && (race.visibility == Race.RaceStatus.ONLINE || race.visibility == Race.RaceStatus.REPLAY)) {
                    rowClickListener.onRowClick(RacesAdapter.RaceClick(false, race, view))
                } else if (racesAdapter.enableEverything) {
                    if (race.event.type.toLowerCase() != "orienteering")
                        rowClickListener.onRowClick(RacesAdapter.RaceClick(false, race, view))
                }
            }
        })
        // Same opening rules as the row tap but without the expand branch, so this button is how a
        // multi-class race gets opened.
        raceStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!racesAdapter.enableEverything && (race.visibility == Race.RaceStatus.ONLINE || race.visibility == Race.RaceStatus.REPLAY)) {
                    rowClickListener.onRowClick(RacesAdapter.RaceClick(false, race, view))
                } else if (racesAdapter.enableEverything) {
                    if (race.event.type.toLowerCase() != "orienteering")
                        rowClickListener.onRowClick(RacesAdapter.RaceClick(false, race, view))
                }
            }
        })
        raceItemDate.setTextColor(ContextCompat.getColor(BaseApplication.context, R.color.textSecondary))
        // A race counts as subscribed when this preferences file holds any string under its id.
        val sharedPref = BaseApplication.context.getSharedPreferences(
                BaseApplication.context.resources.getString(R.string.pref_subscriptions), Context.MODE_PRIVATE)
        val subscription = sharedPref.getString(race.id, null)

        raceNotifications.getDrawable().mutate()
        if (subscription != null) {
            raceNotifications.setImageResource(R.drawable.ic_notifications_black_24dp)
            raceNotifications.getDrawable().setColorFilter(ContextCompat.getColor(BaseApplication.context, R.color.progressColor), PorterDuff.Mode.SRC_ATOP)
        } else {
            raceNotifications.setImageResource(R.drawable.ic_notifications_off_black_24dp)
            raceNotifications.getDrawable().setColorFilter(ContextCompat.getColor(BaseApplication.context, R.color.textTertiery), PorterDuff.Mode.SRC_ATOP)
        }

        // The bell shows only for ONLINE or UPCOMING races, and only if the holder was built with
        // showNotificationSubscription true.
        if ((race.visibility == Race.RaceStatus.ONLINE || race.visibility == Race.RaceStatus.UPCOMING) && showNotificationSubscription) {
            raceNotifications.visibility = View.VISIBLE
        } else {
            raceNotifications.visibility = View.GONE
        }
        if (race.visibility == Race.RaceStatus.ONLINE) {
            liveDot.visibility = View.VISIBLE
        } else {
            liveDot.visibility = View.GONE
        }
        // In normal mode OFFLINE and UPCOMING races cannot be opened, so their text is greyed. All
        // other cases restore the primary and secondary colours a recycled row may have lost.
        if (!racesAdapter.enableEverything && (race.visibility == Race.RaceStatus.OFFLINE || race.visibility == Race.RaceStatus.UPCOMING)) {
            raceItemDate.setTextColor(ContextCompat.getColor(raceItemDate.context, R.color.textTertiery))
            raceItemName.setTextColor(ContextCompat.getColor(raceItemName.context, R.color.textTertiery))
        } else {
            raceItemName.setTextColor(ContextCompat.getColor(raceItemName.context, R.color.textPrimary))
            raceItemDate.setTextColor(ContextCompat.getColor(raceItemDate.context, R.color.textSecondary))
        }
        raceNotifications.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                rowClickListener.onRowClick(RacesAdapter.SubscriptionClick(race, view))
            }
        })
        // Returning true consumes the long press, so Android does not also deliver the ordinary
        // click when the finger is lifted; a long press that opens nothing is left to that click.
        // Only the normal mode sends true as the first RaceClick argument.
        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (!racesAdapter.enableEverything && (race.visibility == Race.RaceStatus.ONLINE || race.visibility == Race.RaceStatus.REPLAY)) {
                    rowClickListener.onRowClick(RacesAdapter.RaceClick(true, race, view))
                } else if (racesAdapter.enableEverything && race.event.type.toLowerCase() != "orienteering") {
                    rowClickListener.onRowClick(RacesAdapter.RaceClick(false, race, view))
                } else {
                    return false
                }
                return true
            }
        })

        // While the map is unpublished the row is collapsed and disabled, so touches do not reach
        // its click listeners, and the countdown replaces the start button. For example, a
        // publication time 90 minutes ahead starts a 5,400,000 ms countdown.
        if (race.map_publication_time != null && race.mapPublicationTime.time > System.currentTimeMillis()) {
            item.isExpanded = false
            itemView.isEnabled = false
            classSelectionDetails.visibility = View.GONE
            raceStart.visibility = View.GONE
            countDown.visibility = View.VISIBLE

            startCountDown(race.mapPublicationTime.time - System.currentTimeMillis())
        } else {
            // Stops any timer left over from the race this holder showed before and restores the
            // normal controls.
            countDownTimer?.cancel()
            countDownTimer = null
            itemView.isEnabled = true
            countDown.visibility = View.GONE
            raceStart.visibility = View.VISIBLE
        }
    }

    /**
     * Counts down from millisRemaining milliseconds, updating the label each second, and asks for a
     * list refresh when it reaches zero.
     */
    private fun startCountDown(millisRemaining: Long) {
        // Cancelling first keeps a single timer driving the label when bind runs again for a
        // still-unpublished race.
        countDownTimer?.cancel()
        // Ticks once per second until millisRemaining has elapsed.
        countDownTimer = object : CountDownTimer(millisRemaining, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countDown.visibility = View.VISIBLE

                // Each field is the total in that unit minus the whole larger units. 93,784,000 ms
                // gives 1 day, 26 − 24 = 2 h, 1563 − 1560 = 3 min, 93784 − 93780 = 4 s, shown as
                // "- 1d 02:03:04" because %2d pads the day count with a space. Under a day,
                // 3,723,000 ms shows "-01:02:03".
                val timeLeft = if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) > 0) {
                    "-" + String.format("%2dd %02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toDays(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                } else {
                    "-" + String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                }

                countDown.text = timeLeft
            }

            // Clears the label and sends the plain string "refreshList" instead of a click object,
            // so the listener can tell that the map publication time has been reached.
            override fun onFinish() {
                countDown.visibility = View.GONE
                countDown.text = ""

                rowClickListener.onRowClick("refreshList")
            }
        }.start()
    }
}
