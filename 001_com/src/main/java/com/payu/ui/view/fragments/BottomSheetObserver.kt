/*
 * Opens a RoundedCornerBottomSheet for each emitted layout id, passing the id under the "layoutId"
 * argument key. The new sheet is stored in the fragment's bottomSheet field, and the fragment is
 * registered as its listener.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class BottomSheetObserver(private val fragment: NetBankingDetailsFragment) : Observer<Int> {
    override fun onChanged(value: Int) {
        // A null activity makes both comparisons fail, so no sheet is built unless the activity
        // exists and is neither finishing nor destroyed.
        if (fragment.activity?.isFinishing == false && fragment.activity?.isDestroyed == false) {
            val sheet = RoundedCornerBottomSheet()
            val args = Bundle()
            args.putInt("layoutId", value)
            sheet.arguments = args
            fragment.bottomSheet = sheet
            sheet.show(
                fragment.activity!!.supportFragmentManager,
                fragment.bottomSheet?.tag
            )
            fragment.bottomSheet?.setListener(fragment)
        }
    }
}
