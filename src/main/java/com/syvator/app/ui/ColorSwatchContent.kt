/*
 * Lays out one text button per entry of partnerColors inside a flow row. Clicking a button writes
 * its color into the shared selected state, which each swatch label also receives.
 */
package com.syvator.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.syvator.app.data.partnerColors

internal class ColorSwatchContent(private val selected: MutableIntState) {
    @Composable
    fun FlowRowScope.Content() {
        partnerColors.forEach { color ->
            TextButton(onClick = { selected.intValue = color }) {
                ColorSwatchLabel(color = color, selected = selected)()
            }
        }
    }
}
