/*
 * Puts each observed title into the add card fragment's addNewCardText view when the view is
 * present.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class CardNameObserver implements Observer<String> {

    public final AddCardFragment fragment;

    public CardNameObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(String text) {
        // Null or empty text is ignored, so the view keeps its previous title instead of going
        // blank.
        if (text == null || text.length() == 0) {
            return;
        }
        TextView textView = this.fragment.addNewCardText;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
