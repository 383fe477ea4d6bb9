/*
 * Sets each emitted string as the saved-cards fragment's view-more-cards text, which is fetched
 * through its getter on each change; nothing changes when the getter returns null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class HintTextObserver<T> implements Observer<String> {
    public final SavedCardsFragment fragment;

    public HintTextObserver(SavedCardsFragment savedCardsFragment) {
        this.fragment = savedCardsFragment;
    }

    public final void onChanged(String text) {
        TextView viewMoreCardsText = this.fragment.getTvViewMoreCardsText();
        if (viewMoreCardsText != null) {
            viewMoreCardsText.setText(text);
        }
    }
}
