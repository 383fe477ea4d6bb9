/*
 * Shows the holder's messageText and sets it to each emitted string, skipping both steps while
 * messageText is null.
 */
package com.payu.ui.view.fragments;

import android.view.View;

import androidx.lifecycle.Observer;

public final class VisibleTextObserver<T> implements Observer<String> {

    public VisibleTextObserver(MessageViewHolder holder) {
        this.holder = holder;
    }


    @Override
    public void onChanged(String s) {
        // Each emission makes the view visible again, even if it was hidden earlier.
        if (holder.messageText != null) {
            holder.messageText.setVisibility(View.VISIBLE);
        }
        if (holder.messageText != null) {
            holder.messageText.setText(s);
        }
    }

    public final MessageViewHolder holder;
}
