/*
 * Builds the UI's view models from one Application and one shared parameter map, passing the map
 * only to the models whose constructors take it.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(private val mApplication: Application,private val mParam: Map<String, Any>) : ViewModelProvider.Factory {
     override fun <T : ViewModel?> create(modelClass: Class<T>): T {
         // Branches are tried in order, and the first match wins. A branch matches when its listed
         // class equals modelClass or extends it, so a request for a base class is served by the
         // first listed subclass. The "as T" casts are unchecked.
         return when {
             modelClass.isAssignableFrom(PaymentViewModel::class.java) -> {
                     PaymentViewModel(mApplication) as T
             }
             modelClass.isAssignableFrom(BankListViewModel::class.java) -> {
                 BankListViewModel(mApplication, mParam) as T
             }
             modelClass.isAssignableFrom(PaymentOptionViewModel::class.java) -> {
                 PaymentOptionViewModel(mApplication, mParam) as T
             }
             modelClass.isAssignableFrom(PaymentOptionsViewModel::class.java) -> {
                 PaymentOptionsViewModel(mApplication, mParam) as T
             }
             modelClass.isAssignableFrom(BasePaymentViewModel::class.java) -> {
                 BasePaymentViewModel(mApplication) as T
             }
             modelClass.isAssignableFrom(EmiViewModel::class.java) -> {
                 EmiViewModel(mApplication,mParam) as T
             }
             modelClass.isAssignableFrom(NetBankingViewModel::class.java) -> {
                 NetBankingViewModel(mApplication,mParam) as T
             }
             else -> throw IllegalArgumentException("Unknown ViewModel class")
         }
    }
}
