/*
 * Reformats the top-up amount field as the user types, then refreshes the fragment's proceed
 * button. The shared BooleanRef marks when the watcher itself is writing, because setText fires
 * afterTextChanged again; that nested call returns early.
 */
package com.payu.ui.view.fragments.onelinewallet

import android.text.Editable
import android.text.TextWatcher
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.Utils.toDoubleOrZero
import kotlin.jvm.internal.Ref

class AmountTextWatcher(
    val fragment: WalletDetailsBottomSheet,
    val updating: Ref.BooleanRef
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val amountView = fragment.topUpAmount
        if (amountView != null) {
            // The nested call returns from the whole method, so it skips updateProceedButton too.
            if (updating.element || s == null) return
            updating.element = true

            // Remove the ₹ & ,and parse the safe value
            val raw = s.toString().replace("₹", "").replace(",", "")
            val amount = raw.toDoubleOrZero()

            // Format it
            val formatted = Utils.getFormattedAmount(amount, fragment.requireContext())

            amountView.setText(formatted ?: "")
            // Puts the cursor after the last character of the new text.
            if (formatted != null) amountView.setSelection(formatted.length)

            updating.element = false
        }
        // Runs even when topUpAmount is null.
        fragment.updateProceedButton()
    }
}
