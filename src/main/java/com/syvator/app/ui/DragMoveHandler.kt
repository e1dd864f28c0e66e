package com.syvator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvator.app.data.Category

internal class DragMoveHandler(
    private val categories: SnapshotStateList<Category>,
    private val category: Category,
) : (Int) -> Unit {
    // Moves the category by delta positions, kept within the range of non-archived categories.
    override fun invoke(delta: Int) {
        val from = categories.indexOfFirst { it.id == category.id }
        val to = (from + delta).coerceIn(0, categories.filterNot(Category::archived).lastIndex)
        // A missing category (-1) is left alone.
        if (from >= 0 && to != from) categories.add(to, categories.removeAt(from))
    }
}
