/*
 * On true, puts the search hint icon at the start of the search field with padding from a
 * dimension resource; false leaves the field unchanged.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R

class SearchHintIconObserver<T>(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        if (t) {
            fragment.searchSourceText?.apply {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.payu_search_hint, 0, 0, 0)
                // getDimension returns pixels as a float, and toInt drops the fraction.
                compoundDrawablePadding =
                    fragment.activity!!.resources.getDimension(R.dimen.payu_dimen_8dp).toInt()
            }
        }
    }
}
