/*
 * Looks up an item by index and returns its content type.
 */
package com.syvator.app.ui

class ItemContentTypeAccessor(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
