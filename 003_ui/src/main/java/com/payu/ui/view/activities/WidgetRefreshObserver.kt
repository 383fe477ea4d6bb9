/*
 * A single shared observer that refreshes the ToolbarPosition instance on true; false matches no
 * branch and does nothing.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.ToolbarPosition

object WidgetRefreshObserver : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                ToolbarPosition.instance.refresh()
            }
        }
    }
}
