/*
 * Shows or hides a transparent overlay over the add-card form and blocks scrolling while it is
 * shown. On true it registers a SizeSyncLayoutListener on the container's view tree, keeps the
 * listener in host.layoutListener, makes the overlay visible and installs touch blockers on both
 * scroll views. On false it unregisters that stored listener, hides the overlay and clears the
 * touch handlers. The false branch depends on the listener recorded by an earlier true.
 */
package com.payu.ui.view.fragments

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import com.payu.ui.model.utils.SizeSyncLayoutListener
import kotlin.jvm.internal.Ref

class LayoutVisibilityObserver2(val host: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(bool: Boolean) {
        if (bool) {
            val container = host.containerLayout
            val overlay = host.transparentView
            val observer = container?.viewTreeObserver
            // The holder is passed into SizeSyncLayoutListener, and its element is read back after
            // construction and kept on the host so it can be removed later.
            val listenerRef = Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener>()
            listenerRef.element = null
            observer?.addOnGlobalLayoutListener(SizeSyncLayoutListener(listenerRef, container, overlay))
            host.layoutListener = listenerRef.element
            host.transparentView?.visibility = View.VISIBLE
            host.scrollViewAddCard?.setOnTouchListener(ScrollTouchBlocker.INSTANCE)
            host.activityScrollView?.setOnTouchListener(TouchBlocker.INSTANCE)
        } else {
            val listener = host.layoutListener
            val container = host.containerLayout
            if (listener != null) {
                // API levels below 16 only offer the older removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT < 16) {
                    container?.viewTreeObserver?.let { vto ->
                        vto.removeGlobalOnLayoutListener(listener)
                    }
                } else {
                    container?.viewTreeObserver?.let { vto ->
                        vto.removeOnGlobalLayoutListener(listener)
                    }
                }
            }
            host.transparentView?.visibility = View.GONE
            // Passing null restores default touch handling on both scroll views.
            host.scrollViewAddCard?.setOnTouchListener(null)
            host.activityScrollView?.setOnTouchListener(null)
        }
    }
}
