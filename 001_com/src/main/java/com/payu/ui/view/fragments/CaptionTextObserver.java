/*
 * Writes each observed string into the saved cards fragment's saved card caption view. The view is
 * fetched through its getter on each update, and the update is skipped while the getter returns
 * null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class CaptionTextObserver<T> implements Observer<String> {

    public final SavedCardsFragment fragment;

    public CaptionTextObserver(SavedCardsFragment savedCardsFragment) {
        this.fragment = savedCardsFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.getTvSavedCardTxt();
        if (textView != null) {
            textView.setText(text);
        }
    }
}
