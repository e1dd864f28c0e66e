package com.syvator.app.data

/**
 * The four bytes that a legacy backup carries in place of the zip signature: "SXBK" in ASCII.
 * A zip made by any tool becomes such a backup once its first four bytes are overwritten with
 * these.
 */
val LEGACY_BACKUP_HEADER = byteArrayOf(0x53, 0x58, 0x42, 0x4B)

private val legacySelfNames = setOf("myself", "я")

private val ignoredLegacyPartnerNames = setOf("без имени", "без партнёра", "без партнера")

fun ByteArray.isSupportedLegacyHeader(): Boolean =
    size >= LEGACY_BACKUP_HEADER.size && copyOf(LEGACY_BACKUP_HEADER.size).contentEquals(LEGACY_BACKUP_HEADER)

/**
 * The names that mean the user themself, e.g. "Myself" or " я ": trimmed, and compared ignoring
 * case.
 */
fun String.isLegacySelfName(): Boolean = trim().lowercase() in legacySelfNames

/**
 * Placeholder names such as "Без имени" stand for no partner at all.
 */
fun String.isIgnoredLegacyPartnerName(): Boolean = trim().lowercase() in ignoredLegacyPartnerNames

/**
 * A single capitalised word of letters that names no known category, e.g. "Марина" but not
 * "Классика", "марина" or "Анна Мария".
 */
fun String.looksLikePersonName(): Boolean {
    val word = trim()
    return word.isNotEmpty() && word.all(Char::isLetter) && word.first().isUpperCase() &&
        word.drop(1).all(Char::isLowerCase) && categoryIconForName(word) == null
}
