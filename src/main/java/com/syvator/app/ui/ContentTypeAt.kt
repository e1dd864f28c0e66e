/*
 * Adapts a per-item content type function to index-based lookups into items.
 */
package com.syvator.app.ui

class ContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
