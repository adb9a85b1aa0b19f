/*
 * Flattens race headers, races and, for each expanded race, one row per race class into a single
 * list for a RecyclerView, and hands that same list to the sticky-header library. The
 * constructor's items are the source. filterVisible rebuilds filteredItems from them, and every
 * position-based callback reads only filteredItems. refreshList carries each race's expanded flag
 * over from the old rows before it refilters. Rows slide and fade in the first time a position
 * further down than any seen before is bound.
 */
package com.gallato.mobile.races

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.RecyclerView

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.gallato.androidlib.races.Race
import com.gallato.androidlib.utils.OnRowClickListener
import com.gallato.mobile.R
import com.gallato.mobile.races.models.ClassItem
import com.gallato.mobile.races.models.HeaderItem
import com.gallato.mobile.races.models.ListItem

class RacesAdapter (
    private var items: List<ListItem>,
    private val rowClickListener: OnRowClickListener,
    private var showNotificationSubscription: Boolean,
    private val type: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {

    /**
     * Toggled, not set, by updatePrivileges, which then rebinds every row.
     */
    var enableEverything: Boolean = false
    /**
     * Highest position animated so far. Starting at -1 lets position 0 animate on its first bind.
     * It is never reset, so positions already passed do not animate again after a refresh.
     */
    private var mLastPosition = -1
    private var filteredItems: MutableList<ListItem> = ArrayList(items)

    init {
        // Runs after the property initializers above, because Kotlin runs initializers and init
        // blocks in declaration order, so filteredItems already exists when it is cleared.
        filterVisible()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        // The view type is the layout resource id returned by getItemViewType, so any other value
        // falls through to the header layout.
        when (viewType) {
            R.layout.race_item -> {
                val v =
                    inflater.inflate(R.layout.race_item, parent, false)
                // The subscription flag is read only when a holder is created, so
                // enableNotifications affects only holders made afterwards.
                viewHolder = RaceItemViewHolder(
                    v,
                    rowClickListener,
                    type,
                    this,
                    showNotificationSubscription
                )
            }
            R.layout.race_class_item -> {
                val v =
                    inflater.inflate(R.layout.race_class_item, parent, false)
                viewHolder = RaceClassViewHolder(
                    v,
                    rowClickListener,
                    this
                )
            }
            else -> {
                val v =
                    inflater.inflate(R.layout.race_header_item, parent, false)
                viewHolder = RaceHeaderViewHolder(
                    v,
                    rowClickListener
                )
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Positions index the filtered list, not the source items.
        val item = filteredItems[position]
        when (viewHolder) {
            is RaceHeaderViewHolder -> {
                viewHolder.bind(item)
            }
            is RaceClassViewHolder -> {
                // The cast holds because getItemViewType maps only ClassItem rows to the class
                // layout.
                viewHolder.bind(item as ClassItem, position)
            }
            is RaceItemViewHolder -> {
                viewHolder.bind(item, position)
            }
        }
        setAnimation(viewHolder.itemView, position)
    }

    fun enableNotifications(enableNotifications: Boolean) {
        // Nothing is notified here, so rows already bound keep their old state.
        showNotificationSubscription = enableNotifications
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            filteredItems[position] is HeaderItem -> {
                R.layout.race_header_item
            }
            filteredItems[position] is ClassItem -> {
                R.layout.race_class_item
            }
            else -> {
                R.layout.race_item
            }
        }
    }

    /**
     * Returning filteredItems itself keeps the sticky headers aligned with the adapter's
     * positions.
     */
    override fun getAdapterData(): MutableList<*> {
        return filteredItems
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {

        // For example, binding positions 0 to 7 animates each of them once; scrolling back to 3
        // does not.
        if (position > mLastPosition) {

            val translateUp =
                ObjectAnimator.ofFloat(viewToAnimate, "translationY", viewToAnimate.measuredHeight.toFloat(), 0F)
            val fadeIn = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0.5f, 1f)
            val animatorArray = arrayOf<Animator>(fadeIn, translateUp)

            animatorArray.forEach {
                it.duration = 300
                it.start()
                it.interpolator = DecelerateInterpolator()
            }
            mLastPosition = position
        }
    }

    fun refreshList(items: List<ListItem>) {
        // Keep the expanded state of races that were already shown
        for (l in items) {
            // Rows are matched by race id. Rows without a race keep whatever flag they arrived
            // with.
            for (item in this.items) {
                if (l.race != null && item.race != null) {
                    if (l.race!!.id == item.race!!.id)
                        l.isExpanded = item.isExpanded
                }
            }
        }

        // The old list is replaced only after the flags are copied, since the lookup above needs
        // it.
        this.items = items
        filterVisible()
    }

    fun updatePrivileges() {
        enableEverything = !enableEverything
        super.notifyDataSetChanged()
    }

    fun filterVisible() {
        filteredItems.clear()

        // A single race (with its header) is always shown expanded
        if (items.size == 2) {
            filteredItems.add(items[0])
            filteredItems.add(items[1])
            items[1].isExpanded = true
            if (items[1].race != null && items[1].race!!.classes_list != null && items[1].race!!.classes_list!!.size > 1)
                // sortBy reorders the race's own class list in place.
                items[1].race!!.classes_list!!.sortBy { it.name }
            if (items[1].race  != null && items[1].race!!.classes_list != null) {
                for ((i, raceClass) in items[1].race!!.classes_list!!.withIndex()) {
                    // Class numbers are 1-based: the class at index 0 gets 1.
                    filteredItems.add(ClassItem(items[1].race!!, raceClass, items[1].race!!.classes_list!![i].name, i + 1))
                }
            }
        } else {
            for (item in items) {
                filteredItems.add(item)
                if (item.isExpanded) {
                    // Any expanded row must carry a race with a non-null class list, because both
                    // are dereferenced with !! here.
                    if (item.race!!.classes_list!!.size > 1)
                        item.race!!.classes_list!!.sortBy { it.name }
                    for ((i, raceClass) in item.race!!.classes_list!!.withIndex()) {
                        filteredItems.add(ClassItem(item.race!!, raceClass, item.race!!.classes_list!![i].name, i + 1))
                    }
                }
            }
        }
        // The whole list is rebound, because rows can be inserted or removed anywhere.
        super.notifyDataSetChanged()
    }

    /**
     * Carries a clicked race, its view and whether the click was long.
     */
    class RaceClick(var isLongClick: Boolean, var race: Race, var view: View)

    /**
     * Carries a race and the view for a subscription click.
     */
    class SubscriptionClick(var race: Race, var view: View)
}
