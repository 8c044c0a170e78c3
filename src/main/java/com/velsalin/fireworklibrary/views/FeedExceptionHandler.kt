/*
 * Coroutine exception handler, stored under the key passed to its constructor, that hands each
 * uncaught exception with a fixed message string to d_2.i.
 */
package com.velsalin.fireworklibrary.views

import g.o.b.d_2
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class FeedExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val msg = " Graph API  "
        d_2.i(msg, exception)
    }
}
