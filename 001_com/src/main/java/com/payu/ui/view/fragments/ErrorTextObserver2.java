package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

/**
 * Shows or hides the mobile number error text from the observed message.
 */
public final class ErrorTextObserver2 implements Observer<String> {

    public final AddCardFragment fragment;

    public ErrorTextObserver2(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(String text) {
        // Null hides the error (8 is View.GONE). Any other value, even an empty one, shows it with
        // that text.
        if (text == null) {
            TextView textView = this.fragment.mobileNumberErrorText;
            if (textView != null) {
                textView.setVisibility(8);
                return;
            }
            return;
        }
        TextView textView2 = this.fragment.mobileNumberErrorText;
        if (textView2 != null) {
            textView2.setVisibility(0);
        }
        TextView textView3 = this.fragment.mobileNumberErrorText;
        if (textView3 != null) {
            textView3.setText(text);
        }
    }
}
