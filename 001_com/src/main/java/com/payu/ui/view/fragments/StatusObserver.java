/*
 * Shows the quick options fragment's siSummaryTitle and puts each observed string into it.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class StatusObserver<T> implements Observer<String> {

    public final QuickOptionsFragment fragment;

    public StatusObserver(QuickOptionsFragment quickOptionsFragment) {
        this.fragment = quickOptionsFragment;
    }

    @Override
    public final void onChanged(String text) {
        // The title is made visible on every update, even for null or empty text, and nothing here
        // hides it again.
        TextView textView = this.fragment.siSummaryTitle;
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
        TextView textView2 = this.fragment.siSummaryTitle;
        if (textView2 != null) {
            textView2.setText(text);
        }
    }
}
