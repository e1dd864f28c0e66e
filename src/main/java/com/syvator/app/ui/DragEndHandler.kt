package com.syvator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvator.app.data.Category

internal class DragEndHandler(
    private val reorder: (List<Long>) -> Unit,
    private val categories: SnapshotStateList<Category>,
) : () -> Unit {
    /**
     * Sends only non-archived ids, in their current list order.
     */
    override fun invoke() = reorder(categories.filterNot(Category::archived).map { it.id })
}
