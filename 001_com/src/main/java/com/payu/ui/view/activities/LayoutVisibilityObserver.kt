/*
 * Shows activity.offerTextLayout on true and sets it GONE, freeing its space, on false.
 */
package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

internal class LayoutVisibilityObserver(
    private val activity: CheckoutActivity
) : Observer<Boolean> {
    override fun onChanged(isVisible: Boolean) {
        if (isVisible) activity.offerTextLayout?.visibility = View.VISIBLE
        else activity.offerTextLayout?.visibility = View.GONE
    }
}
