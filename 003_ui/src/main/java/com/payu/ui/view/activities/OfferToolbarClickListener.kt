/*
 * On each click, asks the wrapped layout to take input focus.
 */
package com.payu.ui.view.activities

import android.view.View
import android.widget.RelativeLayout

class OfferToolbarClickListener(val layout: RelativeLayout) : View.OnClickListener {

    override fun onClick(v: View?) {
        layout.requestFocus()

    }
}
