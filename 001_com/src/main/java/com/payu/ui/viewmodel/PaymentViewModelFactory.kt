/*
 * Builds the view models for this UI from one shared Application and parameter map. Each create
 * call tests the requested class against a fixed list in order and returns the first match.
 * Because isAssignableFrom also matches supertypes, asking for a shared parent class returns the
 * first listed subclass. Any class outside the list throws IllegalArgumentException.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class PaymentViewModelFactory(private val application: Application, private val params: Map<String, Any?>) : ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {

        // The first match wins, so reordering these checks can change which instance is returned
        // for a supertype request.
        if (modelClass.isAssignableFrom(CheckoutViewModel::class.java)) {
            return CheckoutViewModel(application) as T
        }
        if (modelClass.isAssignableFrom(PaymentViewModel2::class.java)) {
            // This is an unchecked cast, so null values in params reach the constructor as they
            // are.
            return PaymentViewModel2(application, params as Map<String, Any>) as T
        }

        if (modelClass.isAssignableFrom(WalletUpiVerifyViewModel::class.java)) {
            return WalletUpiVerifyViewModel(application, params as Map<String, Any>) as T
        }

        if (modelClass.isAssignableFrom(PaymentOptionsViewModel::class.java)) {
            return PaymentOptionsViewModel(application, params) as T
        }
        if (modelClass.isAssignableFrom(EmiViewModel::class.java)) {
            return EmiViewModel(application, params) as T
        }

        if (modelClass.isAssignableFrom(CardDetailsViewModel::class.java)) {
            return CardDetailsViewModel(application, params) as T
        }
        if (modelClass.isAssignableFrom(CardInputViewModel::class.java)) {
            // CheckoutViewModel and CardInputViewModel receive only the application and ignore
            // params.
            return CardInputViewModel(application) as T
        }
        if (modelClass.isAssignableFrom(BeneficiaryViewModel::class.java)) {
            return BeneficiaryViewModel(application, params) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
