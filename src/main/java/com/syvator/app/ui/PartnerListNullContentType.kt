/*
 * Gives every item a null content type, whatever the item is.
 */
package com.syvator.app.ui

internal object PartnerListNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
