package com.syvator.app.data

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
