/*
 * Mutable holder for a status bottom sheet's text, drawable and colour resource ids, dismiss
 * interval and an optional callback that defaults to null.
 */
package com.payu.ui.model.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.payu.base.models.OlwPaymentOption

data class SimpleStatusBottomSheetData(
    var title: String,
    var message: String,
    @DrawableRes var statusIcon: Int,
    @ColorRes var bgColor: Int,
    var dismissInterval: Long,
    var isSetMPinSuccess: Boolean,
    var paymentOption: OlwPaymentOption,
    var postDelayAction: (() -> Unit)?= null
)
