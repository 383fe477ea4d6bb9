package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.BottomSheetManager

class WidgetDismissObserver : Observer<Boolean> {
    companion object {
        @JvmField
        val instance = WidgetDismissObserver()
    }

    override fun onChanged(dismiss: Boolean) {
        // Only a true value with a live BottomSheetManager triggers its action callback.
        if (dismiss && BottomSheetManager.instance != null) {
            BottomSheetManager.instance?.actionCallback?.onAction()
        }
    }
}
