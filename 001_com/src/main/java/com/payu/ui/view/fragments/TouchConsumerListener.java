/*
 * Shared touch listener whose onTouch returns true for every event, so the view consumes all
 * touches.
 */
package com.payu.ui.view.fragments;

import android.view.MotionEvent;
import android.view.View;

public final class TouchConsumerListener implements View.OnTouchListener {

    public static final TouchConsumerListener INSTANCE = new TouchConsumerListener();

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
