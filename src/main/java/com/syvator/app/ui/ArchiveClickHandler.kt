package com.syvator.app.ui

import com.syvator.app.data.Category

internal class ArchiveClickHandler(
    private val archive: (Long, Boolean) -> Unit,
    private val category: Category,
) : () -> Unit {
    /**
     * Passes the flipped flag, so an archived category is restored and any other is archived.
     */
    override fun invoke() = archive(category.id, !category.archived)
}
