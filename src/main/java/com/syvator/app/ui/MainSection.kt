/*
 * Lists the top-level sections, each paired with its displayed title.
 */
package com.syvator.app.ui

internal enum class MainSection(
    val title: String,
) {
    Calendar("Календарь"),
    Catalogs("Категории"),
    Statistics("Статистика"),
    Backup("Копии"),
}
