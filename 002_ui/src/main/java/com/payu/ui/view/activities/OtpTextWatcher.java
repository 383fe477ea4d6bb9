/*
 * On each edit of the OTP field, hides the activity's OTP progress bar and clears the limit error
 * text, so old progress and errors vanish once the user types.
 */
package com.payu.ui.view.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

// Text Watcher for OTP
public final class OtpTextWatcher implements TextWatcher {

    public final CheckoutActivity activity;

    public OtpTextWatcher(CheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Each view is null-checked, so an unset view is skipped without blocking the other
        // update.
        View view = activity.getOtpProgressBar();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        TextView textView = activity.otpLimitErrorText;
        if (textView != null) {
            textView.setText("");
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

}
