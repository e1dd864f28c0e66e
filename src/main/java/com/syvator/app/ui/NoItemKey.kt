/*
 * Key function that returns null for every item given.
 */
package com.syvator.app.ui

class NoItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
