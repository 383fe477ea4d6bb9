package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.ViewToolTip

class WidgetDismissObserver : Observer<Boolean> {
    companion object {
        @JvmField
        val instance = WidgetDismissObserver()
    }

    override fun onChanged(dismiss: Boolean) {
        // Only a true value takes down the tooltip that is up, if any.
        if (dismiss) {
            ViewToolTip.hide()
        }
    }
}
