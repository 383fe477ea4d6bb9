/*
 * Shows each observed string in the add-card fragment's EMI interest text view, passed through
 * unchanged; updates are skipped while that view reference is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class FragmentTextViewObserver<T> implements Observer<String> {

    public final AddCardFragment fragment;

    public FragmentTextViewObserver(AddCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.emiInterestText;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
