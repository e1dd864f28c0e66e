package com.syvator.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyAccessor(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside items; key receives the item itself.
     */
    override fun invoke(p1: Int): Any? = this.key(items[p1])
}
