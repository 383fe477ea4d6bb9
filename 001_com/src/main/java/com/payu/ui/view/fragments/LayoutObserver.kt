/*
 * Switches the add-card screen in and out of an overlay mode. On true it registers a
 * CenteredLayoutListener on the add-card layout, shows the transparent overlay and sets touch
 * listeners on both scroll views. On false it removes the stored layout listener, hides the
 * overlay and clears both touch listeners. The fragment's globalLayoutListener field carries the
 * listener from one call to the next, so removal only happens after a true has stored one.
 */
package com.payu.ui.view.fragments

import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.lifecycle.Observer
import com.payu.ui.model.utils.CenteredLayoutListener
import kotlin.jvm.internal.Ref

class LayoutObserver(val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(isReady: Boolean) {
        if (isReady) {
            val linearLayout = fragment.addCardLayout
            val transparentView = fragment.transparentOverlay
            val viewTreeObserver = linearLayout?.viewTreeObserver
            // The holder is handed to the listener, and whatever it holds after registration is
            // saved on the fragment for later removal.
            val listenerRef = Ref.ObjectRef<Any?>()
            listenerRef.element = null
            if (linearLayout != null && viewTreeObserver != null)
                viewTreeObserver.addOnGlobalLayoutListener(CenteredLayoutListener(listenerRef, linearLayout, transparentView))
            fragment.globalLayoutListener = listenerRef.element as OnGlobalLayoutListener?

            fragment.transparentOverlay?.visibility = View.VISIBLE
            fragment.addCardScrollView?.setOnTouchListener(TouchConsumerListener.INSTANCE)
            fragment.activityScrollView?.setOnTouchListener(TouchBlockListener.INSTANCE)
        } else {
            val globalLayoutListener = fragment.globalLayoutListener
            val linearLayout = fragment.addCardLayout
            val viewTreeObserver = linearLayout?.viewTreeObserver

            // Removal is skipped when nothing was stored or the layout or its tree observer is
            // gone.
            if (globalLayoutListener != null && linearLayout != null && viewTreeObserver != null) {
                viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
            }
            fragment.transparentOverlay?.visibility = View.GONE

            fragment.addCardScrollView?.setOnTouchListener(null)
            fragment.activityScrollView?.setOnTouchListener(null)
        }
    }
}
