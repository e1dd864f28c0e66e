package com.syvator.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Gives every item a null content type, so all items share one.
 */
object NoContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
