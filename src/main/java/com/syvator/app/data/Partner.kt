/*
 * Holds one partner: display name, ARGB colour, archive flag and ordering.
 */
package com.syvator.app.data

data class Partner(
    val id: Long,
    val name: String,
    val colorArgb: Int,
    val archived: Boolean,
    val isSelf: Boolean,
    val sortIndex: Int,
    val legacyId: Long? = null,
)
