/*
 * On a true value, copies the flag into a CardInputViewModel's isBankDown, marks the card-number
 * field red and shows the bank-down message in offerText.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.viewmodel.CardInputViewModel

class BankDownObserver(private val owner: AddCardFragment) : Observer<Boolean?> {
    override fun onChanged(isInternetDown: Boolean?) {
        // A null value is ignored and leaves isBankDown untouched.
        if (isInternetDown != null) {
            (owner.viewModel as? CardInputViewModel)?.isBankDown = isInternetDown
            // The flag is read back right after it is set, so it equals isInternetDown whenever
            // the view model is a CardInputViewModel. A false value updates the flag but leaves
            // any earlier red styling in place.
            val isBankDown = (owner.viewModel as? CardInputViewModel)?.isBankDown
            if (isInternetDown && isBankDown!!) {
                owner.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_red)
                owner.offerText?.apply {
                    text = owner.resources.getString(R.string.payu_bankdown)
                    visibility = View.VISIBLE
                    setTextColor(ContextCompat.getColor(owner.context!!, R.color.payu_color_de350b))
                }
            }
        }
    }
}
