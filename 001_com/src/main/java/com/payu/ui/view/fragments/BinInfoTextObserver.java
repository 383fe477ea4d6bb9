package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

/**
 * Mirrors each observed string into the saved cards fragment's view-more label, while that view
 * exists.
 */
public final class BinInfoTextObserver<T> implements Observer<String> {

    public final SavedCardsFragment detailFragment;

    public BinInfoTextObserver(SavedCardsFragment savedCardsFragment) {
        this.detailFragment = savedCardsFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.detailFragment.getTvViewMoreCardsText();
        if (textView != null) {
            textView.setText(text);
        }
    }
}
