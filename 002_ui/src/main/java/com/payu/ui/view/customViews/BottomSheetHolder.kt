/*
 * Holds a rounded-corner bottom sheet built from the bank_down_bottom_sheet layout, together with
 * the fragment manager and tag it is meant to be shown with. The builder creates the sheet and
 * registers itself as its listener. Once the sheet's view is inflated, the builder wires the close
 * icon to dismiss the sheet.
 */
package com.payu.ui.view.customViews

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.payu.ui.R
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class BottomSheetHolder constructor(
    val fragmentManager: FragmentManager,
    val tag: String,
    val sheet: RoundedCornerBottomSheet
) {

    class BottomSheetBuilder(
        val fragmentManager: FragmentManager,
        val tag: String
    ) : RoundedCornerBottomSheet.OnBottomSheetListener {
        /**
         * This is set only inside getInflatedView, so reading it before the sheet has inflated its
         * view throws.
         */
        lateinit var closeIcon: ImageView

        fun build(): BottomSheetHolder {
            val sheet: RoundedCornerBottomSheet =
                RoundedCornerBottomSheet.newInstance(R.layout.bank_down_bottom_sheet)
            // Registering this builder as the listener is what lets getInflatedView hook up the
            // close icon later.
            sheet.setListener(this)
            return BottomSheetHolder(fragmentManager, tag, sheet);
        }

        override fun getInflatedView(
            view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet
        ) {
            closeIcon = view.findViewById(R.id.ivBankDownClose)
            closeIcon.setOnClickListener {
                dismissSheet(roundedCornerBottomSheet, it)
            }
        }

        override fun handleBottomSheetClose() {
            //Not Required
        }

        override fun bottomSheetDetach() {
            //Not Required
        }

        override fun bottomSheetAttach() {
            //Not Required
        }

        private fun dismissSheet(sheet: RoundedCornerBottomSheet, view: View) {
            sheet.dismiss()
        }
    }
}
