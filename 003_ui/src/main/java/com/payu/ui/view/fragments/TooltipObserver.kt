/*
 * Shows the host's expiry tooltip for each non-null model it receives, building a fresh tooltip
 * model first.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.UiUtils

class TooltipObserver(val host: AddCardFragment) : Observer<ToolTipModel> {
    override fun onChanged(toolTipModel: ToolTipModel?) {
        toolTipModel?.let { model ->
            val activity = host.activity!!
            val tooltipIcon = host.expiryTooltipIcon!!
            // The tooltip is skipped while the activity is finishing or destroyed, because a popup
            // then has no live window to attach to.
            if (!activity.isFinishing && !activity.isDestroyed) {
                // Only the title and description are copied, so other fields of the incoming model
                // are not used.
                val toolTipModel1 = UiUtils.createToolTipModel(
                    model.title, model.description, activity, false, null
                )
                UiUtils.showToolTip(activity, tooltipIcon, null, toolTipModel1)
            }
        }
    }
}
