/*
 * On click, asks the given checkout activity to dismiss its bottom sheet.
 */
package com.payu.ui.view.activities

import android.view.View

class CloseIconClickListener(val activity: CheckoutActivity): View.OnClickListener{
    override fun onClick(v: View?) {
        activity.dismissBottomSheet()
    }
}
