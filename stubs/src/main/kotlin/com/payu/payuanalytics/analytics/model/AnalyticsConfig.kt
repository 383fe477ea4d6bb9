// Stand-in for the analytics library's AnalyticsConfig (outside package, not available here); written from the library's calls.
package com.payu.payuanalytics.analytics.model

/** Who sends the events, and the CleverTap account they would go to. */
class AnalyticsConfig {
    var initiatorIdentifier: String? = null
    var ctAccountId: String? = null
    var ctPassCode: String? = null
}
