/*
 * Shows the archive or unarchive icon for a partner, depending on its archived flag.
 */
package com.syvator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.syvator.app.data.Partner

internal class PartnerArchiveIcon(private val partner: Partner) {
    @Composable
    fun Content() {
        Icon(
            if (partner.archived) Icons.Outlined.Unarchive else Icons.Outlined.Archive,
            if (partner.archived) "Восстановить" else "В архив"
        )
    }
}
