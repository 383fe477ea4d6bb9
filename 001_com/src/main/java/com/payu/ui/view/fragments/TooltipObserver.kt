/*
 * Shows a tooltip built from each non-null ToolTipModel's title and description, anchored to the
 * expiry tooltip icon.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.PayuUiHelper

class TooltipObserver(val fragment: AddCardFragment) : Observer<ToolTipModel?> {
    override fun onChanged(toolTipModel: ToolTipModel?) {
        if (toolTipModel != null) {
            val activity = fragment.activity!!
            val anchorView = fragment.expiryToolTipIcon!!
            // The activity and icon are read before this check, so both must be non-null. The
            // tooltip is skipped while the activity is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) {
                PayuUiHelper.showToolTip(
                        activity,
                        anchorView,
                        null,
                        PayuUiHelper.createToolTipView(
                                toolTipModel.title,
                                toolTipModel.description,
                                activity,
                                false,
                                null))
            }
        }
    }
}
