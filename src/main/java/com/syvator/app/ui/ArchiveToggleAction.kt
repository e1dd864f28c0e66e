/*
 * Flips a partner's archived flag through the supplied archive callback when invoked.
 */
package com.syvator.app.ui

import com.syvator.app.data.Partner

internal class ArchiveToggleAction(
    private val archive: (Long, Boolean) -> Unit,
    private val partner: Partner,
) : () -> Unit {
    override fun invoke() = archive(partner.id, !partner.archived)
}
