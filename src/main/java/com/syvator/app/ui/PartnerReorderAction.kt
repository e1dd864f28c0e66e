/*
 * When invoked, sends the ids of non-archived partners, in their current list order, to the
 * reorder callback.
 */
package com.syvator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvator.app.data.Partner

internal class PartnerReorderAction(
    private val reorder: (List<Long>) -> Unit,
    private val partners: SnapshotStateList<Partner>,
) : () -> Unit {
    override fun invoke() = reorder(partners.filterNot(Partner::archived).map { it.id })
}
