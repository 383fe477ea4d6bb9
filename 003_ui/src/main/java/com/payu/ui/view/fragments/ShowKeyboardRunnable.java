/*
 * When run, gets the input method manager from the fragment's activity and toggles the soft
 * keyboard; it does nothing if the fragment has no activity.
 */
package com.payu.ui.view.fragments;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

public final class ShowKeyboardRunnable implements Runnable {
    public final AddCardFragment fragment;

    public ShowKeyboardRunnable(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void run() {
        FragmentActivity activity = this.fragment.getActivity();
        InputMethodManager inputMethodManager = (InputMethodManager) (activity != null ? activity.getSystemService(Context.INPUT_METHOD_SERVICE) : null);
        if (inputMethodManager != null) {
            // SHOW_FORCED is the show flag, which keeps the keyboard up until it is hidden
            // explicitly; HIDE_IMPLICIT_ONLY is the flag used if the toggle hides it instead.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
