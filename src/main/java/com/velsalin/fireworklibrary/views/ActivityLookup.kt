/*
 * Resolves the hosting FragmentActivity from a Context when invoked, returning the context itself
 * if it is one and otherwise throwing ClassCastException.
 */
package com.velsalin.fireworklibrary.views

import android.content.Context
import androidx.fragment.app.FragmentActivity

internal class ActivityLookup( private val context: Context) : () -> FragmentActivity {
    override fun invoke(): FragmentActivity {
        if (context is FragmentActivity) {
            return context as FragmentActivity
        } else {
            throw ClassCastException("Please include VideoFeedView in FragmentActivity ")
        }
    }
}
