/*
 * Passes each emitted String to the fragment's textView, doing nothing while that view is null.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

public final class TextObserver<T> implements Observer<String> {
    public TextObserver(BaseSheetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String text) {
        // A null view drops the text; it is not kept for later.
        if (fragment.textView != null) {
            fragment.textView.setText(text);
        }
    }

    public final BaseSheetFragment fragment;
}
