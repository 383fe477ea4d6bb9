package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

/**
 * Switches the saved cards adapter in or out of delete mode. All rows are redrawn because the mode
 * changes every row; nothing happens while the adapter is null.
 */
class AdapterToggleObserver<T>(val fragment: SavedCardsFragment):Observer<Boolean> {
    override fun onChanged(enable: Boolean) {
        if (enable) {
            fragment.adapter?.deleteMode = true
            fragment.adapter?.notifyDataSetChanged()
        }
        else {
            fragment.adapter?.deleteMode = false
            fragment.adapter?.notifyDataSetChanged()
        }
    }
}
