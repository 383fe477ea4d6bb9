/*
 * Builds each screen's view model with the application and, for some, the shared parameter map,
 * for use with ViewModelProvider. The branches are tried in order with isAssignableFrom, so a
 * requested class that is a supertype of several listed classes gets the first match. An unlisted
 * class throws IllegalArgumentException.
 */
package com.payu.ui.viewmodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(mApplication: Application, mParam: Map<String?, Any?>) :
    ViewModelProvider.AndroidViewModelFactory(mApplication) {
    val application: Application = mApplication
    val params: Map<String?, Any?> = mParam

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return when {
            // HomeViewModel, CardViewModel, InfoViewModel and CheckoutViewModel receive only the
            // application, not the parameter map.
            modelClass.isAssignableFrom(HomeViewModel::class.java) -> {
                HomeViewModel(application) as T
            }

            modelClass.isAssignableFrom(SavedCardsViewModel2::class.java) -> {
                // params is cast to a map with non-null keys. Because the cast is unchecked, a
                // null key is not rejected here.
                SavedCardsViewModel2(application, params as Map<String, Any?>) as T
            }

            modelClass.isAssignableFrom(MerchantViewModel::class.java) -> {
                MerchantViewModel(application, params) as T
            }

            modelClass.isAssignableFrom(BankViewModel::class.java) -> {
                BankViewModel(application, params) as T
            }

            modelClass.isAssignableFrom(CardViewModel::class.java) -> {
                CardViewModel(application) as T
            }

            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> {
                SettingsViewModel(application, params) as T
            }

            modelClass.isAssignableFrom(ParamsViewModel::class.java) -> {
                ParamsViewModel(application, params) as T
            }

            modelClass.isAssignableFrom(InfoViewModel::class.java) -> {
                InfoViewModel(application) as T
            }

            modelClass.isAssignableFrom(CheckoutViewModel::class.java) -> {
                CheckoutViewModel(application) as T
            }

            modelClass.isAssignableFrom(SavedCardsViewModel::class.java) -> {
                SavedCardsViewModel(application, params) as T
            }

            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
