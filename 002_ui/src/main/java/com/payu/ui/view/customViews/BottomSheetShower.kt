/*
 * Shows the given rounded bottom sheet through the held FragmentManager under the held tag.
 */
package com.payu.ui.view.customViews

import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class BottomSheetShower(
    private val fragmentManager: FragmentManager,
    private val tag: String,
    val roundedCornerBottomSheet: RoundedCornerBottomSheet
) {

    /**
     * The sheet must be a BottomSheetDialogFragment, or the cast throws.
     */
    fun show() {
        (roundedCornerBottomSheet as BottomSheetDialogFragment).show(fragmentManager, tag)
    }
}
