/*
 * Base for bottom sheet content controllers: when the sheet hands over its inflated view, the view
 * and the sheet are both stored before the subclass's init runs, so init can use them.
 */
package com.payu.ui.model.managers

import android.view.View
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

abstract class BottomSheetManager : RoundedCornerBottomSheet.OnBottomSheetListener {

    lateinit var view: View
    lateinit var roundedCornerBottomSheet: RoundedCornerBottomSheet

    abstract fun init()

    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        this.view = view
        this.roundedCornerBottomSheet = roundedCornerBottomSheet
        init()
    }

    abstract override fun handleBottomSheetClose()

}
