/*
 * Binds a race header row by showing the item's title and forwarding taps on that text to the row
 * click listener.
 */
package com.gallato.mobile.races

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gallato.androidlib.utils.OnRowClickListener
import com.gallato.mobile.R
import com.gallato.mobile.races.models.ListItem

class RaceHeaderViewHolder(itemView: View, private val rowClickListener: OnRowClickListener) : RecyclerView.ViewHolder(itemView) {
    private val raceHeaderText: TextView = itemView.findViewById(R.id.race_header_text)

    fun bind(item: ListItem) {
        raceHeaderText.text = item.title

        raceHeaderText.setOnClickListener {
            // Only the tapped view is passed, so the listener receives no item for header taps.
            rowClickListener.onRowClick(it)
        }
    }
}
