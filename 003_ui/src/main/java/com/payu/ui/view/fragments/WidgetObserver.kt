/*
 * As a singleton, it hides the shared ViewToolTip whenever true arrives and ignores false.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.ViewToolTip

object WidgetObserver : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) ViewToolTip.hide()
    }
}
