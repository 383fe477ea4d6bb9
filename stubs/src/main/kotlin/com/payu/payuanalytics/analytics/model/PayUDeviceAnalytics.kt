// Stand-in for the analytics library's PayUDeviceAnalytics uploader (outside package, not available here); written from the library's calls.
package com.payu.payuanalytics.analytics.model

import android.util.Log

/** Device-analytics uploader stand-in: nothing is uploaded here, each event is written to the log. */
class PayUDeviceAnalytics {
    fun log(event: String) {
        Log.i("PayUDeviceAnalytics", event)
    }
}
