/*
 * A list row that marks a sticky section header; it starts collapsed and may have no race.
 */
package com.gallato.mobile.races.models

import com.brandongogetap.stickyheaders.exposed.StickyHeader
import com.gallato.androidlib.races.Race

class HeaderItem(race: Race?, title: String) : ListItem(race, title, false), StickyHeader
