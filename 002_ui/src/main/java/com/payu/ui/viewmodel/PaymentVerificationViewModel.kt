package com.payu.ui.viewmodel

import android.app.Application

/**
 * View model of the payment-verification step. ViewModelFactory builds it with the screen's
 * params; the verification callbacks themselves arrive in CheckoutViewModel2.
 */
class PaymentVerificationViewModel(application: Application, mParam: Map<String, Any?>) :
    BaseViewModel(application)
