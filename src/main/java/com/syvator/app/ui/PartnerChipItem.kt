/*
 * Renders one partner per lazy list slot as a filter chip, marking the chip selected when its
 * partner's id equals selectedPartnerId and calling selectPartner with that partner on click.
 * invoke first folds the scope and index change state into the flags, then either composes the
 * chip inside its own replace group or skips to the group's end so the earlier output stays.
 */
package com.syvator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.syvator.app.data.Partner

import kotlin.jvm.functions.Function4

/**
 * A filter chip for one partner; the chip is selected when its partner is the selected one.
 */
class PartnerChipItem(
    private val items: List<Partner>,
    private val selectedPartnerId: Long?,
    private val selectPartner: Function1<Partner, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        flags: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // When the two low scope bits arrive empty, asks the composer and marks scope as changed
        // (0b0100) or unchanged (0b0010).
        val fieldChanged: Int = if (flags and 0b0110 == 0) {
            flags or if (composer.changed(scope)) 0b0100 else 0b0010
        } else {
            flags
        }
        // Index gets the same treatment in bits 0b0011_0000: 0b0010_0000 if the index changed,
        // 0b0001_0000 if not.
        val changed: Int =  if (flags and 0b00110000 == 0) {
            fieldChanged or if (composer.changed(index)) 0b00100000 else 0b00010000
        } else {
            fieldChanged
        }
        // Example: flags 0 with scope and index both unchanged gives 0b0001_0010, which masked is
        // not 0b1001_0010, so the body runs; skipping also needs bit 0b1000_0000 set.
        if (composer.shouldExecute(changed and 0b1001_0011 != 0b1001_0010, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws IndexOutOfBoundsException when index lies outside items.
            val partner = items[index]
            composer.startReplaceGroup(755833491)
            sourceInformation(composer, "C*52@2204L29,53@2263L65,54@2364L78,50@2098L363:StatisticsScreen.kt#cbvif3")

            // The remember below reuses the click lambda until selectPartner or partner changes;
            // take(1) gives an empty icon text for an empty name.
            val selected = partner.id == selectedPartnerId
            val content: @Composable () -> Unit = {
                FilterChip(
                    selected = selected,
                    onClick = remember(selectPartner, partner) {
                        { selectPartner(partner) }
                    },
                    label = {
                        Text(
                            text = partner.name,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                    leadingIcon = {
                        Text(
                            text = partner.name.take(1),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    },
                )
            }
            // A composable lambda takes the composer and the change flags once compiled.
            @Suppress("UNCHECKED_CAST")
            (content as (Composer, Int) -> Unit).invoke(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
