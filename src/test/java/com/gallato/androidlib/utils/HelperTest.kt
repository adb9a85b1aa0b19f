/*
 * Checks that stripAccents turns accented letters into plain base letters while keeping spaces,
 * hyphens and apostrophes.
 */
package com.gallato.androidlib.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class HelperTest {

    @Test
    fun searchTextLosesItsAccentsButKeepsItsLetters() {
        assertEquals("zurich regatta-verein are", Helper.stripAccents("zürich regatta-verein åre"))
        assertEquals("cote d'azur", Helper.stripAccents("côte d'azur"))
    }
}
