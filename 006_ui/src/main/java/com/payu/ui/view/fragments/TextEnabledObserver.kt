/*
 * On true, the form's action text is enabled and given the primary colour; on false, it is
 * disabled and coloured payu_color_8f9dbd. Both branches need a non-null fragment context.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class TextEnabledObserver(val fragment: PaymentFormFragment) : Observer<Boolean>{
    override fun onChanged(proceed: Boolean) {
        if(proceed){
            fragment.actionText?.isEnabled = true
            fragment.actionText?.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.one_payu_colorPrimary))
        } else {
            fragment.actionText?.isEnabled = false
            fragment.actionText?.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_8f9dbd))
        }
    }
}
