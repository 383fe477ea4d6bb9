/*
 * Reacts to each edit of the checkout phone field. It hides the OTP error text and stores the new
 * text on the activity. It shows the check icon only while the stored number is non-empty, then
 * publishes to the view model whether the text is a valid phone number.
 */
package com.payu.ui.view.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import com.payu.ui.model.utils.Utils;
import com.payu.ui.viewmodel.CheckoutViewModel2;

// TextWatcher for Phone Input
public final class CheckoutPhoneTextWatcher implements TextWatcher{

    public final CheckoutActivity activity;

    public CheckoutPhoneTextWatcher(CheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // A stale OTP error is hidden as soon as the number changes; a null view is skipped.
        View view = activity.verifyOtpErrorText;
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // String.valueOf turns a null sequence into the text "null", so the stored number is never
        // null.
        activity.setPhoneNumber(String.valueOf(s));
        if (activity.getPhoneNumber().length() > 0){
            ImageView checkIcon = activity.getCheckIcon();
            if (checkIcon != null) {
                checkIcon.setVisibility(View.VISIBLE);
            }
        }else{
            ImageView checkIcon = activity.getCheckIcon();
            if (checkIcon != null) {
                checkIcon.setVisibility(View.GONE);
            }
        }

        CheckoutViewModel2 viewModel = activity.viewModel;
        if (viewModel != null) {
            // The text counts as valid only at exactly ten characters and when Utils also accepts
            // it; for example, nine characters gives false without calling Utils.
            viewModel.isPhoneNumberValid().setValue(s != null && s.length() == 10 && Utils.INSTANCE.isValidPhoneNumber(s.toString()));
        }

    }

    @Override
    public void afterTextChanged(final Editable s) {

    }
}
