/*
 * On each edit of the MPIN entry field, clears and hides the fragment's error text, then enables
 * the submit button only while Utils accepts the text as an MPIN.
 */
package com.payu.ui.view.fragments.onelinewallet;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.payu.ui.model.utils.Utils;
import com.payu.ui.model.utils.ViewUtils;

public final class MPinInputWatcher implements TextWatcher {

    public final EnterMPinFragment fragment;

    public MPinInputWatcher(EnterMPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // The text is emptied as well as hidden, so an old message does not return if the label is
        // shown again.
        TextView textView = fragment.errorText;
        if (textView != null) {
            textView.setText("");
        }

        TextView textView2 = fragment.errorText;
        if (textView2 != null) {
            textView2.setVisibility(View.GONE);
        }

        // A null sequence reaches the check as the text "null". The button state is recomputed on
        // every edit, so deleting a character can disable it again.
        if (Utils.INSTANCE.isValidMPin$one_payu_ui_sdk_android_release(String.valueOf(s))){
            ViewUtils.INSTANCE.enableView(fragment.submitButton);
        }else{
            ViewUtils.INSTANCE.disableView(fragment.submitButton);
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }
}
