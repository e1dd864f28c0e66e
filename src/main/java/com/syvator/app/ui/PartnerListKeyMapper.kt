/*
 * Turns a per-partner key function into a key lookup by index over items.
 */
package com.syvator.app.ui

import com.syvator.app.data.Partner

internal class PartnerListKeyMapper(
    private val key: (Partner) -> Any,
    private val items: List<Partner>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
