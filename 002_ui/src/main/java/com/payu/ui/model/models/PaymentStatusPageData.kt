/*
 * Holds the icon, texts, note flag and dismiss interval for a payment status page; every field
 * stays mutable after construction.
 */
package com.payu.ui.model.models

import androidx.annotation.DrawableRes

data class PaymentStatusPageData(
    @DrawableRes var statusIcon: Int,
    var title: String,
    var message: String,
    var noteMessage1: String,
    var noteMessage2: String? = null,
    var actionText: String,
    var footerInfo: String,
    var dismissInterval: Long,
    var showNote: Boolean
)
