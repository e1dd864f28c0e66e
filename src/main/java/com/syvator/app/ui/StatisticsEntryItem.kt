/*
 * Renders one CalendarEntry per lazy list slot as a full-width column showing its formatted date
 * in semibold, its category names and its note when present, followed by a divider. invoke records
 * in the flags whether scope and index changed, then composes the entry inside a replace group or
 * skips to the group's end to keep the previous output.
 */
package com.syvator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.syvator.app.data.CalendarEntry

import kotlin.jvm.functions.Function4

class StatisticsEntryItem(
    private val items: List<CalendarEntry>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        flags: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Fills the scope bits only when the caller left them unset: 0b0100 for changed, 0b0010
        // for unchanged.
        val fieldChanged: Int = if (flags and 0b0110 == 0) {
            flags or if (composer.changed(scope)) 0b0100 else 0b0010
        } else {
            flags
        }
        // Index bits follow the same rule in 0b0011_0000.
        val changed: Int =  if (flags and 0b00110000 == 0) {
            fieldChanged or if (composer.changed(index)) 0b00100000 else 0b00010000
        } else {
            fieldChanged
        }
        // Skips only when scope and index are both marked unchanged, bit 0b0001 is clear and bit
        // 0b1000_0000 is set, so flags 0 always composes.
        if (composer.shouldExecute(changed and 0b1001_0011 != 0b1001_0010, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws IndexOutOfBoundsException for an index outside items.
            val item = items[index]
            composer.startReplaceGroup(1645650622)
            sourceInformation(composer, "C*83@4157L411,88@4589L19:StatisticsScreen.kt#cbvif3")

            val content: @Composable () -> Unit = {
                Column(modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 7.dp) ) {
                        Text(
                            text = formatDate(item.date),
                            fontWeight = FontWeight.SemiBold
                        )
                        // Category names are joined by three spaces; an entry with no categories
                        // yields an empty line.
                        Text(
                            text = item.categories.joinToString("   ") { it.name }
                        )
                        // A null note adds no third Text.
                        item.note?.let { note ->
                            Text(
                                text = note,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                HorizontalDivider()
            }
            // A composable lambda takes the composer and the change flags once compiled.
            @Suppress("UNCHECKED_CAST")
            (content as (Composer, Int) -> Unit).invoke(composer, 0)
            // Closes the group opened before composing this entry; the two calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
