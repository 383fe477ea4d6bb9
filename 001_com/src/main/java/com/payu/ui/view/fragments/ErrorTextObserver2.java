/*
 * Shows or hides the add card fragment's mobile number error from an error message LiveData. A
 * single text view serves as both the message and the visible area.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class ErrorTextObserver2 implements Observer<String> {

    public final AddCardFragment fragment;

    public ErrorTextObserver2(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(String text) {
        // Null hides the error. Any other value, even an empty one, shows it with
        // that text.
        if (text == null) {
            TextView textView = this.fragment.mobileNumberErrorText;
            if (textView != null) {
                textView.setVisibility(View.GONE);
                return;
            }
            return;
        }
        // The field is read again for each step, so visibility and text are each set only while it
        // is non-null.
        TextView textView2 = this.fragment.mobileNumberErrorText;
        if (textView2 != null) {
            textView2.setVisibility(View.VISIBLE);
        }
        // Visibility is set before the text. The hide path leaves the old text in place, so it is
        // overwritten only when the error shows again.
        TextView textView3 = this.fragment.mobileNumberErrorText;
        if (textView3 != null) {
            textView3.setText(text);
        }
    }
}
