/*
 * Creates the checkout view models, giving each one the same application and params map. create
 * tests the requested class against a fixed list in order and returns the first match.
 * isAssignableFrom is true when the requested class is the listed class or a supertype of it, so a
 * request for a plain ViewModel gets the first listed class, PaymentViewModel. Any class not
 * matched throws.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BankDetailsViewModelFactory(
    val application: Application,
    val params: Map<String, Any?>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(PaymentViewModel::class.java)) {
            return PaymentViewModel(application) as T
        } else if (modelClass.isAssignableFrom(SavedCardsViewModel::class.java)) {
            return SavedCardsViewModel(application, params) as T
        } else if (modelClass.isAssignableFrom(PaymentInputViewModel::class.java)) {
            // The cast to Map<String, Any> is unchecked at runtime, so null values in params still
            // reach the view model.
            return PaymentInputViewModel(application, params as Map<String, Any>) as T
        } else if (modelClass.isAssignableFrom(PaymentOptionsViewModel::class.java)) {
            return PaymentOptionsViewModel(application, params) as T
        } else if (modelClass.isAssignableFrom(CardViewModel::class.java)) {
            return CardViewModel(application, params) as T
        } else if (modelClass.isAssignableFrom(BaseCheckoutViewModel::class.java)) {
            return BaseCheckoutViewModel(application, params) as T
        }
        else if (modelClass.isAssignableFrom(EmiDetailsViewModel::class.java)) {
            return EmiDetailsViewModel(application, params as Map<String, Any>) as T
        }else if (modelClass.isAssignableFrom(BankDetailsViewModel::class.java)) {
            return BankDetailsViewModel(application, params) as T
        }
        else {
            // Reached only when the requested class matches none of the listed types.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

}
