/*
 * On each edit of the OTP field in the MPIN setup sheet, clears and hides the OTP error text, then
 * revalidates the sheet's inputs.
 */
package com.payu.ui.view.fragments.onelinewallet;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public final class OtpTextWatcher implements TextWatcher {

    public final MPinSetupBottomSheet fragment;

    public OtpTextWatcher(MPinSetupBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        TextView textView = fragment.otpErrorText;
        if (textView != null) {
            textView.setText("");
        }

        TextView textView2 = fragment.otpErrorText;
        if (textView2 != null) {
            textView2.setVisibility(View.GONE);
        }
        // The same static check is called by the set-MPIN and re-enter watchers, so editing any of
        // these fields reruns the shared validation.
        MPinSetupBottomSheet.validateInputs(fragment);
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }
}
