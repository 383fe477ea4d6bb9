/*
 * Reflects the add-card fragment's expiry validation message: the expiry box background and the
 * error label depend on whether the emitted text is null.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.payu.ui.R;

public final class InputErrorObserver2<T> implements Observer<String> {
    public final AddCardFragment fragment;

    public InputErrorObserver2(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    public final void onChanged(String text) {
        // Null means there is no error: the normal edit-text background is restored and the expiry
        // error label is hidden.
        if (text == null) {
            RelativeLayout relativeLayout = this.fragment.expiryLayout;
            if (relativeLayout != null) {
                relativeLayout.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext);
            }
            TextView textView = this.fragment.expiryErrorText;
            if (textView != null) {
                textView.setVisibility(View.GONE);
                return;
            }
            return;
        }
        // Any non-null message, even an empty string, turns the box red, shows the label and sets
        // its text, so "" gives a red box with a blank label.
        RelativeLayout relativeLayout2 = this.fragment.expiryLayout;
        if (relativeLayout2 != null) {
            relativeLayout2.setBackgroundResource(R.drawable.payu_rounded_corner_image_red);
        }
        TextView textView2 = this.fragment.expiryErrorText;
        if (textView2 != null) {
            textView2.setVisibility(View.VISIBLE);
        }
        TextView textView3 = this.fragment.expiryErrorText;
        if (textView3 != null) {
            textView3.setText(text);
        }
    }
}
