/*
 * Draws one partner row as a card with a drag handle or an empty spacer, a colour swatch, the name
 * and a status label, and an archive toggle. The row's partner is read from items by index. Drag
 * moves change the shared partners list in place, and reorder only gets the full id order when a
 * drag ends. Tapping the swatch puts the partner into colorPartner for other code to observe. The
 * toggle calls archive with the partner's id and the inverse of its archived flag.
 */
package com.syvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvator.app.data.Partner

internal class PartnerListItemContent(
    private val items: List<Partner>,
    private val reorder: (List<Long>) -> Unit,
    private val archive: (Long, Boolean) -> Unit,
    private val partners: SnapshotStateList<Partner>,
    private val colorPartner: MutableState<Partner?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The row's partner comes from items, but drag moves act on partners, so the move code
        // finds the partner there with indexOf rather than by this index.
        val partner = items[index]
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An archived partner gets a blank 40dp box instead of a handle, so archived rows
                // cannot be dragged into a new order.
                if (partner.archived) {
                    Box(modifier = Modifier.size(40.dp))
                } else {
                    // onMove receives a row delta. onEnd is keyed only on reorder, yet it reads
                    // partners when it is called, so it always sends the current order.
                    DragHandle(
                        id = partner.id,
                        onMove =
                            remember(partner) {
                                { delta: Int ->
                                    // Shifts the partner by the dragged number of rows
                                    val from = partners.indexOf(partner)
                                    // Example: a partner at index 2 with delta -1 gives to = 1,
                                    // which moves it up one place.
                                    val to = from + delta
                                    // If the partner is missing, from is -1. A target past either
                                    // end is ignored rather than clamped, so the list stays
                                    // unchanged.
                                    if (from >= 0 && to in partners.indices) {
                                        // The removal runs before the insert. Example: in a 4-item
                                        // list, from 1 with delta 2 gives to 3; after the removal
                                        // 3 items remain, so add(3) appends and the partner ends
                                        // at index 3.
                                        partners.add(to, partners.removeAt(from))
                                    }
                                }
                            },
                        onEnd = remember(reorder) { { reorder(partners.map { it.id }) } },
                    )
                }
                // The swatch fills a 24dp circle with partner.colorArgb. A tap only records which
                // partner was picked.
                IconButton(
                    onClick = remember(partner) { { colorPartner.value = partner } },
                    content = {
                        Box(
                            modifier =
                                Modifier
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(Color(partner.colorArgb)),
                        )
                    },
                )

                // weight(1f) gives the text column all the width left over, which pushes the
                // archive button to the row's end.
                Column(
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = partner.name,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text =
                            when {
                                // isSelf is checked first, so the self entry shows its own label
                                // even when it is archived.
                                partner.isSelf -> "Я"
                                partner.archived -> "В архиве"
                                else -> "Активный партнёр"
                            },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The self partner gets no toggle, so this row never lets it be archived.
                if (!partner.isSelf) {
                    // An archived partner shows the Refresh icon and an active one shows Delete.
                    // Each tap flips the current archived flag.
                    IconButton(
                        onClick = remember(archive, partner) { { archive(partner.id, !partner.archived) } },
                        content = {
                            Icon(
                                imageVector = if (partner.archived) Icons.Default.Refresh else Icons.Default.Delete,
                                contentDescription = null,
                            )
                        },
                    )
                }
            }
        }
    }
}
