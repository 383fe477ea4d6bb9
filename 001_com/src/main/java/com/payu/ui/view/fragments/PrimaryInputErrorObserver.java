package com.payu.ui.view.fragments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.payu.ui.R;

/**
 * Shows or clears the expiry field's error state from the observed message.
 */
public final class PrimaryInputErrorObserver implements Observer<String> {

    public final AddCardFragment fragment;

    public PrimaryInputErrorObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(String text) {
        // A null message means no error. The normal border comes back and the error text is hidden.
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
        // Any non-null message, even an empty one, turns the border red and shows the text.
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
