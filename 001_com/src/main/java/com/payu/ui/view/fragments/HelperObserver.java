/*
 * Drives the add card fragment's verify error area from an error message LiveData. It toggles a
 * container layout and fills a separate text view inside it when an error is shown.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class HelperObserver implements Observer<String> {

    public final AddCardFragment fragment;

    public HelperObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(String text) {
        // Unlike the field error observers, empty text also counts as no error here.
        // The layout is hidden.
        if (text == null || text.length() == 0) {
            RelativeLayout relativeLayout = this.fragment.verifyErrorLayout;
            if (relativeLayout != null) {
                relativeLayout.setVisibility(View.GONE);
                return;
            }
            return;
        }
        // The container is shown before the text is set. The hide path leaves verifyErrorText
        // untouched, so the old message stays there while hidden.
        RelativeLayout relativeLayout2 = this.fragment.verifyErrorLayout;
        if (relativeLayout2 != null) {
            relativeLayout2.setVisibility(View.VISIBLE);
        }
        // verifyErrorText is set on its own check, so it is filled even when the layout reference
        // is null.
        TextView textView = this.fragment.verifyErrorText;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
