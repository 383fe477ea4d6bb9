// Stand-in for the analytics library's ClevertapAnalytics uploader (outside package, not available here); written from the library's calls.
package com.payu.payuanalytics.analytics.model

import android.util.Log

/** CleverTap uploader stand-in: nothing is uploaded here, each event is written to the log. */
class ClevertapAnalytics(private val config: AnalyticsConfig?) {
    fun log(event: String) {
        Log.i("ClevertapAnalytics", "${config?.initiatorIdentifier}: $event")
    }

    fun log(event: Map<String, Any?>) {
        log(event.toString())
    }
}
