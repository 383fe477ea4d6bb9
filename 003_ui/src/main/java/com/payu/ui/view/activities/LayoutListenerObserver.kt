/*
 * Turns an overlay over the saved card sheet on and off. On true, it registers a
 * SizeSyncLayoutListener on the sheet and copies the shared reference into
 * activity.globalLayoutListener. It also shows the transparent view and sets
 * TouchConsumer.instance as the scroll view's touch listener. On false, it unregisters that
 * recorded listener, hides the transparent view and clears the touch listener.
 */
package com.payu.ui.view.activities

import android.os.Build.VERSION
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.lifecycle.Observer
import com.payu.ui.model.utils.SizeSyncLayoutListener
import kotlin.jvm.internal.Ref

class LayoutListenerObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {

        when (value) {
            true -> {
                val savedCardSheet = activity.savedCardSheet
                val transparentView = activity.transparentView
                // The Ref holder is passed to SizeSyncLayoutListener and read back afterwards, so
                // whatever it holds then is what the false branch removes.
                val ref = Ref.ObjectRef<OnGlobalLayoutListener>()
                ref.element = null as OnGlobalLayoutListener?
                savedCardSheet?.viewTreeObserver?.addOnGlobalLayoutListener(
                    SizeSyncLayoutListener(
                        ref,
                        savedCardSheet,
                        transparentView
                    )
                )
                activity.globalLayoutListener = ref.element
                activity.transparentView?.visibility = View.VISIBLE
                activity.scrollView?.setOnTouchListener(TouchConsumer.instance)
            }
            else -> {
                val listener = activity.globalLayoutListener
                val sheet = activity.savedCardSheet
                if (listener != null) {
                    // Below API 16, only the older removeGlobalOnLayoutListener name exists.
                    if (VERSION.SDK_INT < 16) {
                        sheet?.viewTreeObserver?.removeGlobalOnLayoutListener(listener)
                    } else {
                        sheet?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
                    }
                }

                activity.transparentView?.visibility = View.GONE
                activity.scrollView?.setOnTouchListener(null)

            }
        }
    }
}
