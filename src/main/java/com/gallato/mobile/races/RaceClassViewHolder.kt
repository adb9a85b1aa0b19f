/*
 * Binds one race class row to a three-state checkbox whose state comes from two SharedPreferences
 * files. One file is named by the race id and holds a boolean per class id. The other is named by
 * the race id plus the class id and holds competitor selections. Checkbox changes write back to
 * these files and refresh adapter rows, and the load icon forwards clicks to the row listener.
 */
package com.gallato.mobile.races

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.gallato.androidlib.App
import com.gallato.androidlib.races.Race
import com.gallato.androidlib.utils.OnRowClickListener
import com.gallato.mobile.R
import com.gallato.mobile.races.models.ClassItem

class RaceClassViewHolder(itemView: View, private val rowClickListener: OnRowClickListener, private val racesAdapter: RacesAdapter) : RecyclerView.ViewHolder(itemView) {
    private val className: ThreeStateCheckBox = itemView.findViewById(R.id.className)
    private val classLoad: ImageView = itemView.findViewById(R.id.classLoad)
    fun bind(item: ClassItem, position: Int) {
        className.setText(item.title!!)
        val classPrefs = App.getInstance().getSharedPreferences(item.race!!.id, Context.MODE_PRIVATE)
        val competitorPrefs = App.getInstance().getSharedPreferences(item.race!!.id + item.raceClassItem.id, Context.MODE_PRIVATE)
        // Any entry here counts as a competitor selection, whatever its value.
        val competitorSelections = competitorPrefs.all

        // Set when the class flag is stored here and the whole list has to be refreshed
        var shouldNotify = false
        if (classPrefs.getBoolean(item.raceClassItem.id, false)) {
            className.setState(ThreeStateCheckBox.State.Checked)
        } else {
            // If competitor selections exist but no flag is stored, the flag is written as true.
            // For example, with the flag absent and two competitor entries, the flag becomes true
            // and the whole list is refreshed.
            if (competitorSelections.isNotEmpty()) {
                val editor = classPrefs.edit()
                editor.putBoolean(item.raceClassItem.id, true)
                editor.apply()
                shouldNotify = true
            } else {
                className.setState(ThreeStateCheckBox.State.Unchecked)
            }
        }

        // Semi overrides the states set above, so a class with both the flag and competitor
        // selections shows Semi, not Checked.
        if (competitorSelections.isNotEmpty()) {
            className.setState(ThreeStateCheckBox.State.Semi)
        }

        className.setOnCheckStateChangeListener(object : ThreeStateCheckBox.OnCheckStateChangeListener {
            override fun onCheckChange(state: ThreeStateCheckBox.State) {
                val editor = classPrefs.edit()
                // Semi writes nothing.
                when (state) {
                    ThreeStateCheckBox.State.Semi -> Unit
                    ThreeStateCheckBox.State.Checked -> editor.putBoolean(item.raceClassItem.id, true)
                    // Unchecking also clears this class's competitor selections, so the next bind
                    // sees an empty map and shows Unchecked.
                    ThreeStateCheckBox.State.Unchecked -> {
                        editor.putBoolean(item.raceClassItem.id, false)
                        val competitorEditor = competitorPrefs.edit()
                        competitorEditor.clear()
                        competitorEditor.apply()
                    }
                }
                editor.apply()
                // The listener captured position when bind ran. The second call refreshes the row
                // classPosition rows above it.
                racesAdapter.notifyItemChanged(position)
                racesAdapter.notifyItemChanged(position - item.classPosition)
            }
        })

        classLoad.setOnClickListener {
            // Taps act only when enableEverything is off and the race is ONLINE or REPLAY.
            if ((!racesAdapter.enableEverything) && (item.race!!.visibility == Race.RaceStatus.ONLINE || item.race!!.visibility == Race.RaceStatus.REPLAY)){
                rowClickListener.onRowClick(itemView, item)
            }
        }

        if (shouldNotify) {
            // RecyclerView throws IllegalStateException when notified during layout or scrolling.
            // That exception is ignored here, and the stored flag still applies on a later bind.
            try {
                racesAdapter.notifyDataSetChanged()
            } catch (e: IllegalStateException) {}
        }
    }
}
