/*
 * Pairs a race with one of its class items and a position; it starts collapsed.
 */
package com.gallato.mobile.races.models

import com.gallato.androidlib.races.Race

class ClassItem(race: Race, val raceClassItem: Race.RaceClassItem, title: String, val classPosition: Int) : ListItem(race, title, false)
