/*
 * On every app bar scroll change, switches the toolbar between a collapsed look and an expanded
 * look, then passes the scrolled fraction to the activity's logo update. The work runs in a block
 * posted to the app bar, so it reads the activity's fields when the block runs, not when the
 * offset changed.
 */
package com.payu.ui.view.activities

import android.widget.LinearLayout
import android.view.View
import com.google.android.material.appbar.AppBarLayout
import com.payu.ui.R
import kotlin.math.abs

class AppBarOffsetListener(private val activity: CheckoutActivity) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // Defer the update to the app bar's message queue
        appBarLayout?.post {
            // The bar counts as collapsed past 90% of its scroll range; for example, a range of
            // 200 and an offset of -185 gives 185 > 180, so it is collapsed.
            if (abs(verticalOffset).toDouble() > (appBarLayout.totalScrollRange * 0.9)) {
                activity.collapsingToolbar?.title =
                    "${activity.pendingMessage} ${activity.amountText?.text}"
                activity.orderDetailsCollapsedIcon?.visibility = View.VISIBLE
                activity.orderDetailsCollapsedIcon?.let { iconView ->
                    val params = iconView.layoutParams as LinearLayout.LayoutParams
                    params.setMarginEnd(iconView.resources.getDimension(R.dimen.payu_dimen_0dp).toInt())
                    params.setMarginStart(iconView.resources.getDimension(R.dimen.payu_dimen_4dp).toInt())
                    iconView.layoutParams = params
                }
                activity.offerText?.visibility = View.GONE
            } else {
                activity.collapsingToolbar?.title = activity.pendingMessage
                activity.orderDetailsCollapsedIcon?.visibility = View.INVISIBLE
                activity.orderDetailsCollapsedIcon?.let { iconView ->
                    val params = iconView.layoutParams as LinearLayout.LayoutParams
                    params.setMarginEnd(iconView.resources.getDimension(R.dimen.payu_ck_right_padding_negative).toInt())
                    params.setMarginStart(iconView.resources.getDimension(R.dimen.payu_dimen_0dp).toInt())
                    iconView.layoutParams = params
                }
                // The offer text shows only while the bar is expanded and the offer list has
                // entries; a null or empty list hides it.
                if (activity.offerDetailsList != null && activity.offerDetailsList?.isNotEmpty() == true) {
                    activity.offerText?.visibility = View.VISIBLE
                } else {
                    activity.offerText?.visibility = View.GONE
                }
            }

            // Runs from 0 when fully expanded to 1 when fully collapsed; for example, offset -100
            // over range 200 gives 0.5. A zero scroll range makes this float division NaN or
            // infinite.
            val offsetFraction = abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)

            activity.updateToolbarLogo(offsetFraction)
        }
    }
}
