/*
 * Binds an OTM message section into a row, copying its title and subtitle into two TextViews that
 * are looked up once when the holder is created.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.models.AdapterViewSections

/**
 * ViewHolder for the [AdapterViewSections.OTMMessageView] and handles the binding of Title & Subtitle
 */
class OtmMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val tvOtmTitle = view.findViewById<TextView>(R.id.tv_otm_title)
    private val tvOtmSubtitle = view.findViewById<TextView>(R.id.tv_otm_subtitle)

    fun bind(item: AdapterViewSections.OTMMessageView) {
        // The safe call skips the assignment when findViewById returned null because the layout
        // has no view with that id.
        tvOtmTitle?.text = item.title
        tvOtmSubtitle?.text = item.subTitle
    }
}
