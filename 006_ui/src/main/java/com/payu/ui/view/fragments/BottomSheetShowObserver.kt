/*
 * Each emitted layout id creates and shows a new rounded-corner bottom sheet for the add-card
 * fragment. The id is passed under the "layoutId" argument key, and the fragment becomes the
 * sheet's listener.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class BottomSheetShowObserver(val fragment: AddCardFragment) : Observer<Int> {
    override fun onChanged(layoutId: Int) {

        // The emission is skipped when the fragment has no activity, or its activity is finishing
        // or destroyed, so no sheet is attached to a closing activity.
        if (fragment.activity != null && (!fragment.activity!!.isFinishing && !fragment.activity!!.isDestroyed)) {
            fragment.roundedCornerBottomSheet = RoundedCornerBottomSheet()
            val bundle = Bundle().apply {
                putInt("layoutId", layoutId)
            }
            fragment.roundedCornerBottomSheet?.arguments = bundle
            fragment.activity!!.supportFragmentManager.let { fragmentManager ->
                fragment.roundedCornerBottomSheet?.show(fragmentManager, fragment.roundedCornerBottomSheet?.tag)
                // The listener is set after show. The fragment's sheet field is replaced on every
                // emission, so an earlier sheet is no longer reachable through it.
                fragment.roundedCornerBottomSheet?.setListener(fragment)
            }
        }
    }
}
