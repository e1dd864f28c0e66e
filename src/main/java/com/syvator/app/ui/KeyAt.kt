/*
 * Maps an index to the key computed for that item.
 */
package com.syvator.app.ui

class KeyAt(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
