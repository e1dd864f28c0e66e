/*
 * Marks a partner for color picking by storing it in the shared mutable state.
 */
package com.syvator.app.ui

import androidx.compose.runtime.MutableState
import com.syvator.app.data.Partner

internal class ColorPickAction(
    private val partner: Partner,
    private val colorPartner: MutableState<Partner?>,
) : () -> Unit {
    override fun invoke() {
        colorPartner.value = partner
    }
}
