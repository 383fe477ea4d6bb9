package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.UiUtils

class IconTooltipObserver(val host: AddCardFragment) : Observer<ToolTipModel> {
    override fun onChanged(toolTipModel: ToolTipModel?) {
        // Null models are ignored; the !! calls throw if the fragment is detached or the icon is
        // unset.
        toolTipModel?.let { model ->
            UiUtils.showToolTip(host.activity!!, host.cvvToolTipIcon!!, null, model)
        }
    }
}
