package com.payu.ui.view.fragments

import android.text.Editable
import android.text.TextWatcher
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.utils.ViewUtils

class InputTextWatcher(val fragment: WalletFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Keeps the text from before the edit, which afterTextChanged compares against.
        fragment.pendingText = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        fragment.viewModel?.updateInput(s.toString())
        // For UPI only, the border is reset and suggestions are updated from the old and new text.
        if (fragment.viewModel?.paymentType == PaymentType.UPI) {
            fragment.phoneNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            ViewUtils.updateStrokeColor(fragment.requireContext(), fragment.phoneNumberLayout, R.color.payu_color_338f9dbd)
            fragment.viewModel?.updateSuggestions(s.toString(), fragment.pendingText)
        }

        // Keep the cursor at the end when a single character was appended
        val currentText = s.toString()
        val editText = fragment.phoneEditText
        // Example: pendingText "abc" and new text "abcd" give a prefix "abc" that matches, so the
        // cursor moves to 4. Pastes and edits in the middle do not match.
        if (currentText.isNotEmpty() && currentText.substring(0, currentText.length - 1) == fragment.pendingText && editText != null) {
            editText.setSelection(currentText.length)
        }
    }
}
