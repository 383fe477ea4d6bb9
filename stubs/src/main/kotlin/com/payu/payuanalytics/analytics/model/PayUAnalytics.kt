// Stand-in for the analytics library's PayUAnalytics uploader (outside package, not available here); written from the library's calls.
package com.payu.payuanalytics.analytics.model

import android.util.Log

/** Analytics uploader stand-in: nothing is uploaded here, each event is written to the log. */
class PayUAnalytics {
    fun log(event: String) {
        Log.i("PayUAnalytics", event)
    }
}
