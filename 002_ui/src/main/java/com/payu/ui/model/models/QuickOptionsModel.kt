/*
 * Holds quick and recommended payment-mode lists, both null until set, plus an authentication
 * flag.
 */
package com.payu.ui.model.models

import com.payu.base.models.PaymentMode

internal class QuickOptionsModel {
    var quickOptionsList: ArrayList<PaymentMode>? = null
    var recommendedOptionsList: ArrayList<PaymentMode>? = null
    var shouldAuthenticate: Boolean = false
}
