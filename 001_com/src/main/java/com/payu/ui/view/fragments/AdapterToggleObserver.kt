/*
 * Sets the fragment cards adapter's showDeleteIcon flag to each observed Boolean, then redraws the
 * whole list; a null adapter makes both steps do nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class AdapterToggleObserver<T>(val fragment: SavedCardsFragment):Observer<Boolean> {
    override fun onChanged(enable: Boolean) {
        if (enable) {
            fragment.cardsAdapter?.showDeleteIcon = true
            fragment.cardsAdapter?.notifyDataSetChanged()
        }
        else {
            fragment.cardsAdapter?.showDeleteIcon = false
            fragment.cardsAdapter?.notifyDataSetChanged()
        }
    }
}
