package com.payu.ui.view.fragments;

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
        // A fragment with no activity has no system service to ask, so the keyboard request is
        // skipped.
        InputMethodManager inputMethodManager = (InputMethodManager) (activity != null ? activity.getSystemService("input_method") : null);
        if (inputMethodManager != null) {
            // 2 and 1 are the forced-show and implicit-hide flags.
            inputMethodManager.toggleSoftInput(2, 1);
        }
    }
}
