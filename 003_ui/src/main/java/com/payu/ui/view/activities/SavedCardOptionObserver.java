/*
 * Binds each non-null SavedCardOption into the checkout activity's content view through
 * bindSavedCardOption; null values cause no view change.
 */
package com.payu.ui.view.activities;

import androidx.lifecycle.Observer;

import com.payu.base.models.SavedCardOption;

public final class SavedCardOptionObserver<T> implements Observer<SavedCardOption> {
    public final CheckoutActivity activity;

    public SavedCardOptionObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(SavedCardOption savedCardOption) {
        if (savedCardOption != null) {
            this.activity.bindSavedCardOption(savedCardOption, this.activity.contentView);
        }
    }
}
