/*
 * Shows a RoundedCornerBottomSheet built from each emitted layout id under the "layoutId" argument
 * key. The sheet is kept in the fragment's roundedCornerBottomSheet field, and the fragment is
 * registered as its listener.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class SecondaryBottomSheetObserver(private val fragment: AddCardFragment) : Observer<Int> {
    override fun onChanged(value: Int) {
        // Both comparisons fail for a null activity, so the sheet is skipped and the activity!!
        // below is only reached when an activity exists.
        if (fragment.activity?.isFinishing == false && fragment.activity?.isDestroyed == false) {
            val sheet = RoundedCornerBottomSheet()
            val args = Bundle()
            args.putInt("layoutId", value)
            sheet.arguments = args
            fragment.roundedCornerBottomSheet = sheet
            sheet.show(
                fragment.activity!!.supportFragmentManager,
                fragment.roundedCornerBottomSheet?.tag
            )
            fragment.roundedCornerBottomSheet?.setListener(fragment)
        }
    }
}
