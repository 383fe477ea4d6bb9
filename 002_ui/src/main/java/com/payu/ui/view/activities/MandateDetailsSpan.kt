/*
 * Clickable text span that asks the checkout screen to open the mandate details bottom sheet,
 * drawn underlined in a fixed link colour.
 */
package com.payu.ui.view.activities

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.payu.ui.R

class MandateDetailsSpan(private val activity: CheckoutActivity) : ClickableSpan() {

    override fun onClick(widget: View) {
        // Posts nothing when viewModel is null.
        activity.viewModel?.bottomSheetLayoutLiveData?.value = Pair(R.layout.payu_layout_mandate_details,null)
    }

    /**
     * Replaces the default link look that ClickableSpan would draw.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.let {
            it.color = Color.parseColor("#2979FF")
            it.isUnderlineText = true
        }
    }
}
