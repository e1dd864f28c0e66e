package com.syvator.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Maps an item index to the content type of that item.
 */
class ItemContentTypeAccessor(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = this.contentType(items[p1])
}
