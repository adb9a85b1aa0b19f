/*
 * Shows a list of events in a RecyclerView, filling each row with name, time or type, location and
 * logo, and passing taps to the row click listener together with the list type. Two lists are
 * kept: allEvents holds every event and visibleEvents holds what is displayed. setFilter computes
 * a matching subset in a background coroutine and swaps it in on the main thread, while
 * flushFilter restores the full set. A generation counter lets only the latest filter or flush
 * take effect, and rows animate in when a position beyond any already shown is bound.
 */
package com.gallato.mobile.events

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.gallato.androidlib.map.model.Event
import com.gallato.androidlib.utils.Helper
import com.gallato.androidlib.utils.OnRowClickListener
import com.gallato.mobile.BaseApplication
import com.gallato.mobile.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class EventsRecyclerAdapter(
    events: MutableList<Event>, private val rowClickListener: OnRowClickListener,
    private val listType: EventListFragment.ListType
) :
    RecyclerView.Adapter<EventsRecyclerAdapter.EventViewHolder>() {

    private val allEvents: MutableList<Event> = events
    /**
     * Starts as the very same list object as allEvents, so until flushFilter or setFilter replaces
     * it, changes to the passed-in list appear in both.
     */
    private var visibleEvents: MutableList<Event> = events

    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     * Filtering never resets it, so positions already passed don't animate again.
     */
    private var mLastPosition = -1

    /**
     * Bumped by every flushFilter and setFilter call; a filter result is applied only if the
     * counter still equals the value it captured.
     */
    private var filterGeneration = 0

    companion object {
        private val TAG = EventsRecyclerAdapter::class.java.simpleName
    }

    inner class EventViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var eventItemImage: ImageView = view.findViewById(R.id.eventItemImage)
        var eventItemName: TextView = view.findViewById(R.id.eventItemName)
        var eventItemDate: TextView = view.findViewById(R.id.eventItemDate)
        var eventItemLocation: TextView = view.findViewById(R.id.eventItemLocation)
        var eventItemFlag: ImageView = view.findViewById(R.id.eventItemFlag)
        /**
         * Captured once from the inflated layout so each bind can restore them; otherwise a
         * recycled holder that showed a non-database event would keep the secondary text color.
         */
        val defaultNameColors = eventItemName.textColors
        val defaultDateColors = eventItemDate.textColors
        val defaultLocationColors = eventItemLocation.textColors
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.event_item, parent, false)
        return EventViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        // Even positions get rowOdd and odd positions get rowEven, so position 0 uses rowOdd.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.rowOdd))
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.rowEven))
        }

        val event = visibleEvents[position]
        holder.eventItemName.text = event.name
        holder.eventItemName.setTextColor(holder.defaultNameColors)
        holder.eventItemDate.setTextColor(holder.defaultDateColors)
        holder.eventItemLocation.setTextColor(holder.defaultLocationColors)

        // Club events show their type in uppercase instead of a time range; other events show
        // "start - end", and those not given by the database are drawn in the secondary color.
        if (event.isClubEvent) {
            holder.eventItemDate.text = event.type.toUpperCase()
        } else {
            holder.eventItemDate.text = String.format("%s - %s", event.startTime, event.endTime)
            if (!event.isDatabaseGiven) {
                holder.eventItemDate.setTextColor(
                    ContextCompat.getColor(BaseApplication.context, R.color.textSecondary)
                )
                holder.eventItemName.setTextColor(
                    ContextCompat.getColor(BaseApplication.context, R.color.textSecondary)
                )
                holder.eventItemLocation.setTextColor(
                    ContextCompat.getColor(BaseApplication.context, R.color.textSecondary)
                )
            }
        }

        holder.eventItemLocation.text = event.location

        // Joins the root URL string and the event's logo with a slash, e.g. root "R" and logo
        // "a.png" give "R/a.png".
        val imageUrl = String.format("%s/%s", holder.itemView.context.getString(R.string.gallato_root_url), event.logo)
        Glide.with(holder.itemView.context)
            .load(imageUrl)
            .fitCenter()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into(holder.eventItemImage)

        holder.eventItemFlag.visibility = View.INVISIBLE

        // The lambda captures this row's event, so a tap reports the event bound here even after
        // the list is swapped.
        holder.itemView.setOnClickListener { rowClickListener.onRowClick(event, listType) }

        setAnimation(holder.itemView, position)
    }

    override fun getItemCount(): Int {
        return visibleEvents.size
    }

    fun flushFilter() {
        filterGeneration++
        visibleEvents = ArrayList()
        visibleEvents.addAll(allEvents)
        notifyDataSetChanged()
    }

    fun setFilter(queryText: String) {
        // Pre-increment means the captured value equals the counter right after this call, e.g.
        // counter 3 gives generation 4.
        val generation = ++filterGeneration
        GlobalScope.launch(Dispatchers.Main) {
            val returnList = GlobalScope.async {
                var list = ArrayList<Event>()
                val lowerCaseQuery = queryText.toLowerCase()

                allEvents.forEach {
                    if (it.searchString != null) {
                        // Matching is a substring test of the event's searchString against the
                        // lowercased, accent-stripped query; events with a null searchString are
                        // never included.
                        if (it.searchString.contains(Helper.stripAccents(lowerCaseQuery))) {
                            list.add(it)
                        }
                    }
                }
                list
            }

            val result = returnList.await()
            // If another setFilter or flushFilter ran while this one was computing, its result is
            // dropped, so a slow older query cannot overwrite a newer list.
            if (generation != filterGeneration) return@launch
            visibleEvents = result
            notifyDataSetChanged()
        }
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > mLastPosition) {
            // Each new row slides up from one measured row height below its place while fading
            // from half to full opacity over 300 ms.
            val objectY = ObjectAnimator.ofFloat(viewToAnimate, "translationY", viewToAnimate.measuredHeight.toFloat(), 0f)

            val animatorList = arrayOf<Animator>(
                ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0.5f, 1.0f),
                objectY
            )

            animatorList.forEach { animator ->
                animator.setDuration(300).start()
                animator.interpolator = DecelerateInterpolator()
            }

            mLastPosition = position
        }
    }
}
