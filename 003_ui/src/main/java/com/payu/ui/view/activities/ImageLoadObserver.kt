/*
 * For each non-null model, calls ViewUtils.showImageToolTip with the activity's arrow image and
 * bottom layout; null values are ignored.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ViewUtils

class ImageLoadObserver(private val activity: CheckoutActivity) : Observer<ToolTipModel?> {

    override fun onChanged(value: ToolTipModel?) {
        if (value != null)
            ViewUtils.showImageToolTip(activity,activity.arrowImage!!,activity.bottomLayout,value)
    }
}
