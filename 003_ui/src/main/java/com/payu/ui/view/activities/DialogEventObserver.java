/*
 * Turns each non-null ErrorDetails emitted to this observer into a snackbar on the checkout
 * activity that shows its message and code; null emissions are ignored.
 */
package com.payu.ui.view.activities;

import androidx.lifecycle.Observer;

import com.payu.ui.model.models.ErrorDetails;
import com.payu.ui.model.utils.ViewUtils;

public final class DialogEventObserver<T> implements Observer<ErrorDetails> {
    public final CheckoutActivity activity;

    public DialogEventObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(ErrorDetails errorDetails) {
        if (errorDetails != null) {
            ViewUtils.INSTANCE.showSnackBar(errorDetails.getMessage(), errorDetails.getCode(), this.activity, null);
        }
    }
}
