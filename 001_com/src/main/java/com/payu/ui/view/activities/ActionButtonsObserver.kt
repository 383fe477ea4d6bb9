/*
 * Wires the bottom sheet's no and yes buttons each time the observed flag turns true, giving each
 * click a listener that holds the activity.
 */
package com.payu.ui.view.activities

import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import com.payu.ui.R

class ActionButtonsObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(isActionButtonsVisible: Boolean) {
        if (isActionButtonsVisible == true) {
            val bottomSheetView = activity.bottomSheetView

            // The lookups are null-safe, so a missing sheet or button is skipped without error.
            bottomSheetView?.findViewById<Button>(R.id.btnNo)?.setOnClickListener(
                NoClickListener(activity)
            )
            bottomSheetView?.findViewById<TextView>(R.id.tvYes)?.setOnClickListener(
                YesClickListener(activity)
            )
        }
    }
}
