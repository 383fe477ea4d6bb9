/*
 * Switches the checkout header between its collapsed and expanded looks as the app bar scrolls.
 * Each offset change is posted to the app bar. Near full collapse, the title gains the amount, the
 * order details icon appears and the offer count hides. Otherwise the plain title returns, and the
 * offer count shows only when offer details exist. Both paths then pass the scrolled fraction to
 * CheckoutActivity.updateHeader.
 */
package com.payu.ui.view.activities

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.appbar.AppBarLayout
import com.payu.ui.R
import kotlin.math.abs

class AppBarOffsetListener(private val activity: CheckoutActivity) :
    AppBarLayout.OnOffsetChangedListener {

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // Posting runs the header updates later on the view's message queue instead of inside the
        // offset callback.
        appBarLayout?.post {
            if (appBarLayout != null) {
                // Treat the bar as collapsed once 90% of its scroll range is used
                if (abs(verticalOffset) > (appBarLayout.totalScrollRange * 0.9))
                {
                    // Reached when, for a 200px scroll range, the offset goes past -180 (for
                    // example -181); the amount text is then appended to the title.
                    val amount = activity.amountText?.text
                    activity.collapsingToolbar?.title = "${activity.title} $amount"
                    activity.orderDetailsCollapsedIcon?.visibility = View.VISIBLE
                    if (activity.orderDetailsCollapsedIcon != null) {
                        (activity.orderDetailsCollapsedIcon!!.layoutParams as LinearLayout.LayoutParams).marginEnd =
                            activity.orderDetailsCollapsedIcon!!.resources.getDimension(R.dimen.payu_dimen_0dp)
                                .toInt()
                        (activity.orderDetailsCollapsedIcon!!.layoutParams as LinearLayout.LayoutParams).marginStart =
                            activity.orderDetailsCollapsedIcon!!.resources.getDimension(R.dimen.payu_dimen_4dp)
                                .toInt()
                        // Setting the same params object back makes the view request a new layout,
                        // so the changed margins take effect.
                        activity.orderDetailsCollapsedIcon!!.layoutParams = activity.orderDetailsCollapsedIcon!!.layoutParams
                    }
                    activity.offerCountText?.visibility = View.GONE
                } else {
                    activity.collapsingToolbar?.title = activity.title
                    // INVISIBLE, not GONE, keeps the icon's space in the row while it is hidden.
                    activity.orderDetailsCollapsedIcon?.visibility = View.INVISIBLE
                    if (activity.orderDetailsCollapsedIcon != null) {
                        (activity.orderDetailsCollapsedIcon!!.layoutParams as LinearLayout.LayoutParams).marginEnd =
                            activity.orderDetailsCollapsedIcon!!.resources.getDimension(R.dimen.payu_ck_right_padding_negative)
                                .toInt()
                        (activity.orderDetailsCollapsedIcon!!.layoutParams as LinearLayout.LayoutParams).marginStart =
                            activity.orderDetailsCollapsedIcon!!.resources.getDimension(R.dimen.payu_dimen_0dp)
                                .toInt()
                        activity.orderDetailsCollapsedIcon!!.layoutParams = activity.orderDetailsCollapsedIcon!!.layoutParams
                    }

                    if (activity.offerDetails == null) {
                        activity.offerCountText?.visibility = View.GONE
                    } else {
                        activity.offerCountText?.visibility = View.VISIBLE
                    }
                }
            }
            // Fraction is 0 when fully expanded and 1 when fully collapsed; an offset of -150 over
            // a 300 range gives 0.5.
            CheckoutActivity.updateHeader(
                activity,
                abs(verticalOffset.toFloat() / appBarLayout!!.totalScrollRange)
            )
        }
    }
}
