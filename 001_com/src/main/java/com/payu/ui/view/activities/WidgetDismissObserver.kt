package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.ViewToolTip

internal object WidgetDismissObserver : Observer<Boolean> {
    override fun onChanged(dismissed: Boolean) {
        // Only a true dismissal takes down the tooltip that is up, if any.
        if (dismissed) {
            ViewToolTip.hide()
        }
    }
}
