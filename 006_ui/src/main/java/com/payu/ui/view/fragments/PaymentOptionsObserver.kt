/*
 * Each non-null list builds a new PaymentOptionsAdapter from the fragment's activity, payment type
 * and options listener, and installs it on the recycler view. Activity and payment type must be
 * set or the assertions throw; a null list changes nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PaymentOption
import com.payu.ui.model.adapters.PaymentOptionsAdapter

class PaymentOptionsObserver(val fragment: PaymentOptionFragment) : Observer<ArrayList<PaymentOption>>{
    override fun onChanged(paymentOptions: ArrayList<PaymentOption>?) {
        paymentOptions?.let {
            fragment.paymentOptionsAdapter = PaymentOptionsAdapter(
                fragment.activity!!,
                fragment,
                fragment.paymentType!!,
                it,
                fragment.optionsListener
            )
            fragment.recyclerView?.adapter = fragment.paymentOptionsAdapter
        }
    }
}
