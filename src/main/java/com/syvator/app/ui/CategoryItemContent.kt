/*
 * Renders the list item at a given index as a full-width card whose body is a CategoryCardContent
 * built for that item's category, passing the callbacks and the shared list through unchanged.
 */
package com.syvator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvator.app.data.Category

/** Один элемент списка категорий: Card на всю ширину с боковыми полями 12dp. */
class CategoryItemContent(
    private val items: List<Category>,
    private val reorder: (List<Long>) -> Unit,
    private val archive: (Long, Boolean) -> Unit,
    private val categories: SnapshotStateList<Category>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val category = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            content = { CategoryCardContent(category, reorder, archive, categories).invoke() },
        )
    }
}
