/*
 * Fills a QuickOptionsFragment's other-options list from a list of payment modes. A null list
 * hides that layout and finishes the host activity.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.base.models.PaymentMode
import com.payu.ui.model.adapters.OtherOptionsAdapter2

internal class PaymentModeListObserver(private val fragment: QuickOptionsFragment) : Observer<ArrayList<PaymentMode>> {
    override fun onChanged(modes: ArrayList<PaymentMode>?) {
        if (modes == null) {
            fragment.otherOptionsLayout?.visibility = View.GONE
            // Finishing is skipped when the activity is absent, already finishing or destroyed.
            if (fragment.activity == null || fragment.activity!!.isFinishing || fragment.activity!!.isDestroyed) return
            else fragment.activity?.finish()
        } else {
            fragment.checkoutOptionsLayout?.visibility = View.VISIBLE
            // Throws if the fragment's view model is null.
            fragment.otherOptionsRecycler?.adapter = OtherOptionsAdapter2(fragment.viewModel!!, modes)
        }
    }
}
