/*
 * Shows or hides the overlay activity.bottomSheetView from a flag. On true it registers a
 * CenteredLayoutListener, given the bottom layout and the overlay, on the bottom layout's view
 * tree observer, keeps listenerRef's element in activity.layoutListener and shows the overlay. On
 * false it removes that stored listener and sets the overlay GONE.
 */
package com.payu.ui.view.activities

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import com.payu.ui.model.utils.CenteredLayoutListener
import kotlin.jvm.internal.Ref

internal class KeyboardLayoutObserver(
    private val activity: CheckoutActivity
) : Observer<Boolean> {
    public override fun onChanged(showLayout: Boolean) {
        if (showLayout) {
            // Set up the centered layout listener
            val targetView = activity.bottomLayout
            val overlayView = activity.bottomSheetView

            val viewTreeObserver = targetView?.viewTreeObserver
            // The element is read and cast right after registration, so it must then be null or an
            // OnGlobalLayoutListener.
            val listenerRef = Ref.ObjectRef<Any?>()

            viewTreeObserver?.addOnGlobalLayoutListener(
                CenteredLayoutListener(listenerRef, targetView, overlayView)
            )

            // Store the listener reference for cleanup
            activity.layoutListener = listenerRef.element as ViewTreeObserver.OnGlobalLayoutListener?

            // Show the overlay
            activity.bottomSheetView?.visibility = View.VISIBLE
        } else {
            // Remove the global layout listener
            activity.layoutListener?.let { listener ->
                activity.bottomLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
            }

            // Set final visibility state
            activity.bottomSheetView?.visibility = View.GONE
        }
    }
}
