/*
 * The base row for race lists; its race, title and expanded state are mutable.
 */
package com.gallato.mobile.races.models

import com.gallato.androidlib.races.Race

open class ListItem(var race: Race?, var title: String?, var isExpanded: Boolean)
