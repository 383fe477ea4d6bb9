package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.NavigationModel

class ReplacedFragmentObserver(val fragment: OptionsFragment) : Observer<Boolean> {
    override fun onChanged(change: Boolean?) {
        // Saved options only reveal the view and never navigate, whatever the value.
        if (fragment.isSavedOption) {
            fragment.fragmentViewModel?.visibilityLive?.value = true
            fragment.fragmentViewModel?.visibilityLive?.value = true
        } else {
            // A null value throws; true swaps in a fresh BaseSheetFragment without a back-stack
            // entry.
            if (change!!) {
                fragment.fragmentViewModel?.visibilityLive?.value = true
                fragment.fragmentViewModel?.navigationLive?.let {
                    it.value = NavigationModel().apply {
                        destination = BaseSheetFragment()
                        addToBackStack = false
                        tag = "ReplacedFragment"
                    }
                }
            }
        }
    }
}
