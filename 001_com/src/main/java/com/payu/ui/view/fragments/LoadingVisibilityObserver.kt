/*
 * Shows the wallet fragment's footer layout while the observed flag is true and removes it from
 * layout (GONE) otherwise.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class LoadingVisibilityObserver<T>(private val fragment: WalletFragment) :
    Observer<Boolean> {
    override fun onChanged(result: Boolean) {
        if (result) {
            fragment.walletFooterLayout?.visibility = View.VISIBLE
        } else {
            fragment.walletFooterLayout?.visibility = View.GONE
        }
    }
}
