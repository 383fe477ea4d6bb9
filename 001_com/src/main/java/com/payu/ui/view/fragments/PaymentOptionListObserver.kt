/*
 * Each non-null list of payment options builds a new PaymentOptionAdapter, stores it on the
 * NetBankingFragment and sets it on the banks recycler view.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PaymentOption
import com.payu.ui.model.adapters.PaymentOptionAdapter

internal class PaymentOptionListObserver(private val fragment: NetBankingFragment) : Observer<ArrayList<PaymentOption>> {
    override fun onChanged(paymentOptions: ArrayList<PaymentOption>?) {
        paymentOptions?.let {
            // Throws if the fragment has no activity or no payment type.
            fragment.banksAdapter = PaymentOptionAdapter(fragment.activity!!, fragment, fragment.paymentType!!, it, fragment.paymentState)
            fragment.banksRecyclerView?.adapter = fragment.banksAdapter
        }
    }
}
