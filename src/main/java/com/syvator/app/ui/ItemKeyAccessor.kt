package com.syvator.app.ui

/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyAccessor(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key receives the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
