/*
 * Keeps the WalletFragment's typed input, its view model and the field styling in step as the user
 * edits. beforeTextChanged saves the old text into fragment.pendingText, and afterTextChanged
 * compares the new text against it. For UPI, the new text and the saved text are passed together
 * to updateSuggestions. When the edit appends one character at the end, the cursor is forced to
 * the end of the text.
 */
package com.payu.ui.view.fragments

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import androidx.core.content.ContextCompat
import com.payu.base.models.PaymentType
import com.payu.ui.R

class VpaTextWatcher(private val fragment: WalletFragment) : TextWatcher{
    override fun beforeTextChanged(mobileNumberAppearingInBeforeTextChanged: CharSequence?, start: Int, count: Int, after: Int) {
        // TextWatcher calls this before every edit, so pendingText always holds the text from just
        // before the current change.
        fragment.pendingText = mobileNumberAppearingInBeforeTextChanged.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Handled in afterTextChanged
    }

    override fun afterTextChanged(mobileNumberAppearingInAfterTextChanged: Editable?) {
        fragment.viewModel?.updateInput(mobileNumberAppearingInAfterTextChanged.toString())
        // Only UPI restyles the border and asks for suggestions; every other payment type just
        // updates the input.
        if(fragment.viewModel?.paymentType == PaymentType.UPI){
            fragment.phoneNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            val context = fragment.requireContext()
            (fragment.phoneNumberLayout?.background as GradientDrawable?)?.apply {
                // Mutating first keeps the stroke change from spreading to other views that share
                // this drawable's state.
                mutate()
                // (1.5 * 2).toInt() gives a 3-pixel stroke.
                setStroke((1.5 * 2).toInt(), ContextCompat.getColor(context, R.color.payu_color_338f9dbd))
            }
            fragment.viewModel?.updateSuggestions(mobileNumberAppearingInAfterTextChanged.toString(), fragment.pendingText)
        }
        // With "abc" saved and "abcd" typed, dropLast(1) gives "abc", which matches, so the cursor
        // moves to 4. A deletion or a mid-text insert does not match.
        if (mobileNumberAppearingInAfterTextChanged.toString().isNotEmpty() && mobileNumberAppearingInAfterTextChanged.toString().dropLast(1) == fragment.pendingText && fragment.phoneEditText != null) {
            fragment.phoneEditText?.setSelection(mobileNumberAppearingInAfterTextChanged.toString().length)
        }
    }

}
