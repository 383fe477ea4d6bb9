/*
 * Because onTouch returns true, the listener marks each event as handled, and the touched view's
 * own touch handling never receives it.
 */
package com.payu.ui.view.fragments;

import android.view.MotionEvent;
import android.view.View;

/* Consumes every touch event. */
public final class TouchBlocker implements View.OnTouchListener {
    /**
     * One shared stateless instance serves all views.
     */
    public static final TouchBlocker INSTANCE = new TouchBlocker();

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
