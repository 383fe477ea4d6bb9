package com.payu.ui.view.fragments

import android.os.Bundle
import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.LayoutSheet

class BottomSheetShowObserver(val fragment: BaseSheetFragment) : Observer<Int> {
    override fun onChanged(layoutId: Int) {

        // Skips when there is no activity, or it is finishing or destroyed.
        if (fragment.activity != null && (!fragment.activity!!.isFinishing && !fragment.activity!!.isDestroyed)) {
            // Each event builds a new sheet, replacing the fragment's reference to any earlier
            // one.
            fragment.bottomSheet = LayoutSheet()
            val bundle = Bundle().apply {
                putInt("layoutId", layoutId)
            }
            fragment.bottomSheet?.arguments = bundle
            fragment.activity!!.supportFragmentManager.let { fragmentManager ->
                fragment.bottomSheet?.show(fragmentManager, fragment.bottomSheet?.tag)
                fragment.bottomSheet?.setListener(fragment)
            }
        }
    }
}
