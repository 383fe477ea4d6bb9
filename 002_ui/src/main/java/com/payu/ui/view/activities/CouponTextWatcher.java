/*
 * On each edit, clears the message label and enables the button only while the field holds at
 * least one character.
 */
package com.payu.ui.view.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.payu.ui.model.utils.ViewUtils;

// Clears the message text and toggles the button enabled state based on input length.
public final class CouponTextWatcher implements TextWatcher{

    public final TextView textView;
    public final Button button;

    public CouponTextWatcher(TextView textView, Button button) {
        this.textView = textView;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        if (textView != null) {
            // Any earlier message is wiped as soon as the user types, whatever the new text is.
            textView.setText("");
        }
        // A null sequence counts as length 0. For example, deleting the last character disables
        // the button, and typing one character enables it again.
        if ((s != null ? s.length() : 0) < 1){
            ViewUtils.INSTANCE.disableView(button);
        }else{
            ViewUtils.INSTANCE.enableView(button);
        }

    }

    @Override
    public void afterTextChanged(final Editable s) {

    }
}
