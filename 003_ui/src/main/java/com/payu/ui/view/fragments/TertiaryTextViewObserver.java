/*
 * Puts each observed string into the saved-card text view that the saved cards fragment returns
 * from its getter, which is read again on every change; null views are skipped.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class TertiaryTextViewObserver<T> implements Observer<String> {

    public final SavedCardsFragment fragment;

    public TertiaryTextViewObserver(SavedCardsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.getTvSavedCardTxt();
        if (textView != null) {
            textView.setText(text);
        }
    }
}
