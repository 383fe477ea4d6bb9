/*
 * This singleton observer forwards a dismiss, on a true value, to the callback of the widget
 * currently held in WidgetHolder, if there is one.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.WidgetHolder

object SheetDismissObserver: Observer<Boolean>{
    override fun onChanged(isDismiss: Boolean) {
        if(isDismiss && WidgetHolder.current != null)
            WidgetHolder.current?.callback?.onDismiss()
    }
}
