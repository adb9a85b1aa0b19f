/*
 * Groups races under a header and start date.
 */
package com.gallato.mobile.races.models

import com.gallato.androidlib.races.Race
import org.joda.time.LocalDate

class RaceSection(var header: String, var startDate: LocalDate) {
    var races: MutableList<Race>
    /**
     * Appends in call order and keeps duplicates.
     */
    fun addRaces(race: Race) {
        races.add(race)
    }

    init {
        races = ArrayList()
    }
}
