/*
 * When true is emitted, marks the installment field as highlighted by swapping its background
 * drawable and recoloring the prompt text; false leaves both unchanged, so this observer never
 * undoes the highlight.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class HighlightFieldObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        if (t) {
            fragment.emiInstallmentLayout?.setBackgroundResource(
                R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            )
            // The color lookup needs a context, which is null while the fragment is detached; the
            // background change above runs either way.
            if (fragment.context != null) {
                fragment.selectInstallmentText?.setTextColor(
                    ContextCompat.getColor(fragment.context!!, R.color.payu_color_0d1b2e)
                )
            }
        }
    }
}
