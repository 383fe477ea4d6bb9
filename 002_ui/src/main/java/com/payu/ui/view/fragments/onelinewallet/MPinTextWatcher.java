/*
 * On each edit of the set-MPIN field, clears and hides that field's error text, then has
 * MPinSetupBottomSheet revalidate its inputs.
 */
package com.payu.ui.view.fragments.onelinewallet;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public final class MPinTextWatcher implements TextWatcher {

    public final MPinSetupBottomSheet fragment;

    public MPinTextWatcher(MPinSetupBottomSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        TextView textView = fragment.setMpinErrorText;
        if (textView != null) {
            textView.setText("");
        }
        TextView textView2 = fragment.setMpinErrorText;
        if (textView2 != null) {
            textView2.setVisibility(View.GONE);
        }

        // validateInputs is static and takes the sheet, so this watcher, the OTP watcher and the
        // re-enter watcher share one check, run after the error is cleared.
        MPinSetupBottomSheet.validateInputs(fragment);
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }
}
