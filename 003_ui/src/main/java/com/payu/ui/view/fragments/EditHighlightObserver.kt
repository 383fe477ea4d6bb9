/*
 * On true, gives the EMI installment field its highlighted background and a dark text color on the
 * select-installment label; false leaves both unchanged.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class EditHighlightObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            fragment.emiInstallmentLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
            val textView = fragment.selectInstallmentText
            // The color lookup needs a context, so the color is set only while the fragment has a
            // context and the label exists.
            if (fragment.context != null && textView != null) {
                textView.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_0d1b2e))
            }
        }
    }
}
