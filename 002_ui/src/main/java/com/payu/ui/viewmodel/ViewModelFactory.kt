/*
 * Builds the screen view models for ViewModelProvider by testing the requested class against a
 * fixed list in order. The shared parameter map goes only to the view models whose constructors
 * take it. A class that matches no entry throws IllegalArgumentException.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(
    val application: Application, val mParam: Map<String, Any?>
) : ViewModelProvider.AndroidViewModelFactory(application) {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes, so a request for a shared supertype returns
        // the first listed match. For example, asking for ViewModel yields a CheckoutViewModel.
        // This makes the order of these checks significant.
        if (modelClass.isAssignableFrom(CheckoutViewModel::class.java)) {
            return CheckoutViewModel(application) as T
        }
        if (modelClass.isAssignableFrom(SavedCardsViewModel::class.java)) {
            return SavedCardsViewModel(application, mParam) as T
        }
        if (modelClass.isAssignableFrom(PaymentVerificationViewModel::class.java)) {
            return PaymentVerificationViewModel(application, mParam) as T
        }
        if (modelClass.isAssignableFrom(PaymentFlowViewModel::class.java)) {
            return PaymentFlowViewModel(application, mParam) as T
        }
        if (modelClass.isAssignableFrom(LaunchViewModel::class.java)) {
            return LaunchViewModel(application) as T
        }
        if (modelClass.isAssignableFrom(BankDetailsViewModel::class.java)) {
            return BankDetailsViewModel(application, mParam) as T
        }
        if (modelClass.isAssignableFrom(CardViewModel::class.java)) {
            return CardViewModel(application, mParam) as T
        }
        if (modelClass.isAssignableFrom(QuickPayViewModel::class.java)) {
            return QuickPayViewModel(application) as T
        }
        if (modelClass.isAssignableFrom(CheckoutViewModel2::class.java)) {
            return CheckoutViewModel2(application) as T
        }
        if (modelClass.isAssignableFrom(SavedCardsViewModel2::class.java)) {
            return SavedCardsViewModel2(application, mParam) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
