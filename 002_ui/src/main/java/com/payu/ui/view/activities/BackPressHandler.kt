/*
 * Implements HandleBackPress by passing back presses for the model's fragment to
 * SdkUiInitializer.apiLayer, and does nothing when either is null.
 */
package com.payu.ui.view.activities

import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.HandleBackPress
import com.payu.ui.model.models.FragmentModel

internal class BackPressHandler(private val model: FragmentModel) : HandleBackPress {
    override fun onBackPressed() {
        model.fragment?.let {
            SdkUiInitializer.apiLayer?.onBackPressed(it)
        }
    }
}
