package com.payu.ui.view.fragments

import android.content.Context

class StringBuilderFactory private constructor() {
    companion object {
        // Requires a non-null context, reporting the given expression otherwise, and returns an empty builder.
        @JvmStatic
        fun createStringBuilder(context: Context?, input: String?): StringBuilder {
            if (context == null) throw NullPointerException("$input must not be null")
            return StringBuilder()
        }
    }
}
