/*
 * Copies each observed string into the add card fragment's selectInstallmentText view. The update
 * is skipped while that view is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class DescriptionObserver implements Observer<String> {

    public final AddCardFragment fragment;

    public DescriptionObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.selectInstallmentText;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
