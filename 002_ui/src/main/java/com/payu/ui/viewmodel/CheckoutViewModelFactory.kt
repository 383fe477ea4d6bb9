/*
 * Creates the payment view models for ViewModelProvider, passing the shared params map to the
 * classes whose constructors take it and only the Application to the others.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CheckoutViewModelFactory(
    private val application: Application,
    private val params: HashMap<String, Any?>
) :
    ViewModelProvider.AndroidViewModelFactory(application) {
    /**
     * Each branch casts a concrete instance to the generic T, which cannot be checked at runtime.
     */
    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches when the requested class is a supertype of a listed class,
        // so branches are tried in order and the first match wins.
        return when {
            modelClass.isAssignableFrom(CheckoutViewModel2::class.java) -> {
                CheckoutViewModel2(application) as T
            }
            modelClass.isAssignableFrom(SavedCardsViewModel::class.java) -> {
                SavedCardsViewModel(application, params) as T
            }
            modelClass.isAssignableFrom(UpiViewModel::class.java) -> {
                UpiViewModel(application, params) as T
            }
            modelClass.isAssignableFrom(BankViewModel::class.java) -> {
                BankViewModel(application, params) as T
            }
            modelClass.isAssignableFrom(CardInputViewModel::class.java) -> {
                CardInputViewModel(application) as T
            }
            modelClass.isAssignableFrom(NetBankingViewModel::class.java) -> {
                NetBankingViewModel(application, params) as T
            }
            modelClass.isAssignableFrom(CardViewModel::class.java) -> {
                CardViewModel(application, params) as T
            }
            modelClass.isAssignableFrom(CheckoutViewModel3::class.java) -> {
                CheckoutViewModel3(application) as T
            }
            modelClass.isAssignableFrom(CheckoutViewModel::class.java) -> {
                CheckoutViewModel(application) as T
            }
            modelClass.isAssignableFrom(SavedOptionsViewModel::class.java) -> {
                SavedOptionsViewModel(application, params) as T
            }
            else -> {
                // Any class not listed here fails at once rather than falling back to the default
                // factory.
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
