/*
 * Lays out one category row: a drag handle or its placeholder, the icon text, the name with an
 * archived note, and a button that toggles archiving. The reorder and archive callbacks and the
 * shared categories list come from the caller and are handed to handler objects built with
 * remember, so recompositions reuse those objects while their keys stay equal.
 */
package com.syvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvator.app.data.Category

/** Содержимое карточки категории: ручка, иконка, имя, кнопка архива. */
internal class CategoryCardContent(
    private val category: Category,
    private val reorder: (List<Long>) -> Unit,
    private val archive: (Long, Boolean) -> Unit,
    private val categories: SnapshotStateList<Category>,
) {
    @Composable
    operator fun invoke(): Unit = Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (category.archived) {
            // Архивную категорию не перетаскивают: на месте ручки пустое место того же размера.
            Box(Modifier.size(40.dp))
        } else {
            DragHandle(
                category.id,
                remember(category) { DragMoveHandler(categories, category) },
                remember(reorder) { DragEndHandler(reorder, categories) },
            )
        }
        Text(category.icon, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.headlineSmall)
        // Weight 1f gives the name column all remaining width, which pushes the archive button to
        // the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(category.name, fontWeight = FontWeight.SemiBold)
            // The note appears under the name only for archived categories.
            if (category.archived) Text("В архиве", style = MaterialTheme.typography.bodySmall)
        }
        // Keyed on both archive and category, so a new callback or changed category yields a fresh
        // click handler.
        IconButton(onClick = remember(archive, category) { ArchiveClickHandler(archive, category) }) { ArchiveIcon(category) }
    }
}
