// Stand-in for the analytics library's AnalyticsFactory (outside package, not available here); written from the library's calls.
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

/** Hands out the analytics uploader of a type (the stand-ins only write to the log). */
class AnalyticsFactory(private val context: Context, private val config: AnalyticsConfig? = null) {

    fun getAnalyticsClass(type: AnalyticsType): Any? = when (type) {
        AnalyticsType.PAYU_ANALYTICS -> PayUAnalytics()
        AnalyticsType.PAYU_DEVICE_ANALYTICS -> PayUDeviceAnalytics()
        AnalyticsType.CLEVERTAP -> ClevertapAnalytics(config)
    }
}
