/*
 * Treats each posted Int as a color resource id. It resolves the color against the fragment's
 * context and applies it to the wallet's verified text view.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

class TextColorObserver3(private val fragment: WalletFragment) : Observer<Int?> {
    override fun onChanged(value: Int?) {
        val textView = fragment.verifiedTextView
        if (textView != null) {
            val safeContext = fragment.context!!
            textView.setTextColor(ContextCompat.getColor(safeContext, value!!))
        }
    }
}
