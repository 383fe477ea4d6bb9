package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.FragmentRequest

/**
 * When add-card is hidden, only the saved-card init flag is set. Otherwise a successful save also
 * sets it and swaps in AddCardFragment.
 */
class ResetStateObserver(val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isSaved: Boolean) {
        if (fragment.shouldHideAddCard) {
            fragment.activityViewModel?.savedCardOptionInitLiveData?.value = true
            fragment.activityViewModel?.savedCardOptionInitLiveData?.value = true
        } else if (isSaved) {
            fragment.activityViewModel?.savedCardOptionInitLiveData?.value = true
            // A request is posted only when the activity view model and its fragment LiveData
            // exist.
            fragment.activityViewModel?.fragmentLiveData?.let { liveData ->
                val fragmentRequest = FragmentRequest()
                fragmentRequest.fragment = AddCardFragment()
                fragmentRequest.addToBackStack = false
                fragmentRequest.tag = "ReplacedFragment"
                liveData.value = fragmentRequest
            }
        }
    }
}
