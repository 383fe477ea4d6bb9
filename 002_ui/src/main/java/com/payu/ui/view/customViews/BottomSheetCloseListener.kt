/*
 * Bottom sheet callbacks that only wire the sheet's close icon to dismiss it; the close, attach
 * and detach callbacks do nothing.
 */
package com.payu.ui.view.customViews

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.R
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.model.widgets.RoundedCornerBottomSheet.OnBottomSheetListener

class BottomSheetCloseListener(
    private val fragmentManager: FragmentManager,
    private val tag: String
) : OnBottomSheetListener {

    override fun handleBottomSheetClose() {
        /*Do Nothing*/
    }

    /**
     * Hooks the ivBankDownClose icon in the inflated layout so a tap dismisses this same sheet
     * instance.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        view.findViewById<ImageView>(R.id.ivBankDownClose).setOnClickListener {
            dismissSheet(roundedCornerBottomSheet, it)
        }
    }

    /**
     * The cast throws ClassCastException if the sheet is not a BottomSheetDialogFragment.
     */
    private fun dismissSheet(roundedCornerBottomSheet: RoundedCornerBottomSheet, view: View) {
        (roundedCornerBottomSheet as BottomSheetDialogFragment).dismiss()
    }

    override fun bottomSheetDetach() {
        /*Do nothing*/
    }

    override fun bottomSheetAttach() {
        /*Do nothing*/
    }
}
