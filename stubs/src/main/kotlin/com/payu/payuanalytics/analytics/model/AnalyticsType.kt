// Stand-in for the analytics library's AnalyticsType (outside package, not available here); written from the library's calls.
package com.payu.payuanalytics.analytics.model

/** Which analytics uploader AnalyticsFactory.getAnalyticsClass returns. */
enum class AnalyticsType {
    PAYU_ANALYTICS, PAYU_DEVICE_ANALYTICS, CLEVERTAP
}
