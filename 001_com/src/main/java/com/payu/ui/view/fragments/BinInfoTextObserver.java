/*
 * Writes each observed string into the saved cards fragment's view-more-cards text view. The view
 * is fetched through its getter on every update, and the update is skipped while the getter
 * returns null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class BinInfoTextObserver<T> implements Observer<String> {

    public final SavedCardsFragment fragment;

    public BinInfoTextObserver(SavedCardsFragment savedCardsFragment) {
        this.fragment = savedCardsFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.getTvViewMoreCardsText();
        if (textView != null) {
            textView.setText(text);
        }
    }
}
