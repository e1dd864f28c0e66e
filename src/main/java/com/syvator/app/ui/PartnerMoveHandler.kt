package com.syvator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvator.app.data.Partner

internal class PartnerMoveHandler(
    private val partners: SnapshotStateList<Partner>,
    private val partner: Partner,
) : (Int) -> Unit {
    // Moves the partner by delta positions, kept within the range of non-archived partners.
    override fun invoke(delta: Int) {
        val from = partners.indexOfFirst { it.id == partner.id }
        // The upper bound is the last index of the non-archived count. For example, with 5
        // partners of which 2 are archived, the bound is 2.
        val to = (from + delta).coerceIn(0, partners.filterNot(Partner::archived).lastIndex)
        // The partner is removed first, so `to` is read as an index in the list after removal. A
        // missing partner (-1) is left alone.
        if (from >= 0 && to != from) partners.add(to, partners.removeAt(from))
    }
}
