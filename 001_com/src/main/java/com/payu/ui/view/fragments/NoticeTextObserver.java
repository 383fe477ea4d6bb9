/*
 * Copies each observed string into the add card fragment's cardNumberLabel view. Updates are
 * dropped while the view is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class NoticeTextObserver implements Observer<String> {

    public final AddCardFragment fragment;

    public NoticeTextObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.cardNumberLabel;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
