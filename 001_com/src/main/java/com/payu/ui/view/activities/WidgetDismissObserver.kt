package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.BottomSheetManager

internal object WidgetDismissObserver : Observer<Boolean> {
    override fun onChanged(dismissed: Boolean) {
        // The action callback fires only for a true dismissal while a BottomSheetManager instance
        // exists. A null callback is skipped.
        if (dismissed && BottomSheetManager.instance != null) {
            BottomSheetManager.instance?.actionCallback?.onAction()
        }
    }
}
