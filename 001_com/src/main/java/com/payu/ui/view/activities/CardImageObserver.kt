/*
 * Shows a tooltip from each non-null ToolTipModel, anchored on activity.arrowImage within
 * activity.bottomLayout, and ignores null emissions.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.PayuUiHelper

internal class CardImageObserver(
    private val activity: CheckoutActivity
) : Observer<ToolTipModel?> {
    override fun onChanged(toolTipModel: ToolTipModel?) {
        toolTipModel?.let {
            // arrowImage must be set before a model arrives, or the !! throws.
            PayuUiHelper.showToolTipFromModel(
                activity,
                activity.arrowImage!!,
                activity.bottomLayout,
                it
            )
        }
    }
}
