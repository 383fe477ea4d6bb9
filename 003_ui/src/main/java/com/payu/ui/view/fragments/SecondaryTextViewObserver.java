/*
 * Shows each observed string in the info fragment's title text view, passed through unchanged;
 * nothing happens while that view reference is still null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class SecondaryTextViewObserver<T> implements Observer<String> {

    public final InfoFragment fragment;

    public SecondaryTextViewObserver(InfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.titleText;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
