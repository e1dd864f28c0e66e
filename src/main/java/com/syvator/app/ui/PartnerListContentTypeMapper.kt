/*
 * Adapts a per-partner content-type function into a lookup by list index over items.
 */
package com.syvator.app.ui

import com.syvator.app.data.Partner

internal class PartnerListContentTypeMapper(
    private val contentType: (Partner) -> Any?,
    private val items: List<Partner>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
