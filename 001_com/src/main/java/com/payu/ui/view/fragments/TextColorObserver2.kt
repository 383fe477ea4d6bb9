/*
 * Resolves each emitted color resource ID against the fragment's context and applies it to the
 * verified text, so a raw color value is not expected here.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

class TextColorObserver2<T>(private val fragment: WalletFragment) : Observer<Int> {
    override fun onChanged(t: Int) {
        fragment.verifiedTextView?.apply {
            setTextColor(ContextCompat.getColor(fragment.context!!, t))
        }
    }
}
