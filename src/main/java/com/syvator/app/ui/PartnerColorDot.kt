/*
 * Draws a 22 dp filled circle in the partner's stored color, for use as a color marker.
 */
package com.syvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syvator.app.data.Partner

internal class PartnerColorDot(private val partner: Partner) {
    @Composable
    fun Content() {
        Box(
            Modifier
                .size(22.dp)
                .background(Color(partner.colorArgb), CircleShape)
        )
    }
}
