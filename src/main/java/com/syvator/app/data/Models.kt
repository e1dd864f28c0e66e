package com.syvator.app.data

import java.time.LocalDate

/**
 * distinct() drops repeated icons and keeps first-seen order, so the list never holds an icon
 * twice.
 */
val categoryIcons = listOf(
    "🍑",
    "👯‍♀️",
    "🍆",
    "👗",
    "🧦",
    "👄",
    "💦",
    "💵",
    "✋",
    "●",
    "◆",
    "★",
    "♥",
    "✦",
    "☾",
    "⚡",
    "♛",
    "🎭",
    "🧸",
    "🎲",
    "🎀",
).distinct()

val partnerColors = listOf(
    0xFF8C4A60.toInt(),
    0xFF4E6E5D.toInt(),
    0xFFD58C55.toInt(),
    0xFF5D6F9E.toInt(),
    0xFF8A5B9D.toInt(),
    0xFF3D7F83.toInt(),
    0xFFB05C52.toInt(),
    0xFF6F7045.toInt(),
)

/**
 * A blank or empty name gives "?".
 */
val Partner.initial: String
    get() = name.trim().firstOrNull()?.uppercase() ?: "?"

/**
 * The name is trimmed and lowercased first, so map keys must be lowercase. Unknown names give
 * null.
 */
fun categoryIconForName(name: String): String? = namedCategoryIcons[name.trim().lowercase()]

private val namedCategoryIcons = mapOf(
    "анал" to "🍑",
    "группен" to "👯‍♀️",
    "игрушка" to "🍆",
    "классика" to "👗",
    "костюм" to "🧦",
    "минет" to "👄",
    "окончание" to "💦",
    "проститутка" to "💵",
    "рука" to "✋",
)

/**
 * legacyId is set only on rows that came from a legacy backup.
 */
data class Category(
    val id: Long,
    val name: String,
    val icon: String,
    val archived: Boolean,
    val sortIndex: Int,
    val legacyId: Long? = null,
)

/**
 * An entry of one day with the partners and categories linked to it; a blank note is null.
 */
data class CalendarEntry(
    val id: Long,
    val date: LocalDate,
    val partners: List<Partner>,
    val categories: List<Category>,
    val note: String?,
)

/**
 * One category of one partner's statistics: how many entries, and the date of the latest.
 */
data class CategoryStatistic(
    val name: String,
    val icon: String,
    val count: Int,
    val lastDate: LocalDate,
)

data class DataCounts(
    val entries: Int,
    val partners: Int,
    val categories: Int,
)

/**
 * What one legacy import wrote: merged sessions, partners (converted categories included) and
 * categories.
 */
data class ImportResult(
    val sessions: Int,
    val partners: Int,
    val categories: Int,
)
