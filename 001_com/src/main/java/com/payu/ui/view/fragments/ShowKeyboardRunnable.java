/*
 * Runnable that asks the input method manager to show the soft keyboard for the add card
 * fragment's activity when run.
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

    public final void run() {
        // A fragment that is not attached to an activity returns null here, and the keyboard
        // request is skipped.
        FragmentActivity activity = this.fragment.getActivity();
        InputMethodManager inputMethodManager = activity != null ? (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
        if (inputMethodManager != null) {
            // toggleSoftInput toggles the keyboard: it is shown if hidden, and hidden again if
            // already shown.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
