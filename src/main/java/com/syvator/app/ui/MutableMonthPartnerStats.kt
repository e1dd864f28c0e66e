/*
 * Mutable tally: an event counter and pair-keyed counts, kept in insertion order by linkedMapOf.
 */
package com.syvator.app.ui

internal data class MutableMonthPartnerStats(
    val name: String,
    val color: Int?,
    val sortIndex: Int,
    var events: Int = 0,
    val categories: MutableMap<Pair<String, String>, Int> = linkedMapOf(),
)
