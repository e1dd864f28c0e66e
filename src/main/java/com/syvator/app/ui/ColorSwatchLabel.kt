/*
 * Draws one colour choice as a circle symbol tinted with that colour, filled when it matches the
 * selection.
 */
package com.syvator.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

internal class ColorSwatchLabel(
    private val color: Int,
    private val selected: MutableIntState,
) {
    @Composable
    operator fun invoke(): Unit = Text(
        text = if (selected.intValue == color) "●" else "○",
        color = Color(color),
        style = MaterialTheme.typography.headlineMedium,
    )
}
