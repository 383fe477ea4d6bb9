/*
 * Forwards a back press to the SDK api layer for the model's fragment; nothing happens if the
 * fragment or apiLayer is null.
 */
package com.payu.ui.view.customViews

import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.HandleBackPress
import com.payu.ui.model.models.FragmentModel

class FragmentBackPressHandler(val fragmentModel: FragmentModel) : HandleBackPress {

    override fun onBackPressed() {
        fragmentModel.fragment?.let { fragment ->
            SdkUiInitializer?.apiLayer?.onBackPressed(fragment)
        }
    }
}
