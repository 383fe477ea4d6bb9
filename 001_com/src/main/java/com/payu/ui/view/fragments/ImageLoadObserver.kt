/*
 * Shows the CVV tooltip of an AddCardFragment for each non-null tooltip model; a null model does
 * nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.PayuUiHelper

internal class ImageLoadObserver(private val fragment: AddCardFragment) : Observer<ToolTipModel?> {
    override fun onChanged(model: ToolTipModel?) {
        model?.let {
            // Throws if the fragment has no activity or the CVV icon view is null.
            PayuUiHelper.showToolTipFromModel(fragment.activity!!, fragment.cvvToolTipIcon!!, null, it)
        }
    }
}
