package com.syvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.syvator.app.data.Category

/**
 * Names the action a tap performs: restore when archived, otherwise archive.
 */
@Composable
internal fun ArchiveIcon(category: Category) {
    Icon(
        if (category.archived) Icons.Outlined.Unarchive else Icons.Outlined.Archive,
        if (category.archived) "Восстановить" else "В архив",
    )
}
