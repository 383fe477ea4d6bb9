package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class ViewTextObserver<T> implements Observer<String> {
    public final AddCardFragment fragment;

    public ViewTextObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    public final void onChanged(String text) {
        // Writes to the select-installment text; no change while that view is null.
        TextView selectInstallmentText = this.fragment.selectInstallmentText;
        if (selectInstallmentText != null) {
            selectInstallmentText.setText(text);
        }
    }
}
