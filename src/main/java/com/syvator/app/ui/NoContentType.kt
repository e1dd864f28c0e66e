/*
 * Content-type function that ignores its item and always returns null.
 */
package com.syvator.app.ui

object NoContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
