/*
 * Applies each emitted bitmap to both bank image views of the net banking details fragment, the
 * entry view and the confirmation view, so both show the same image; each view is set only when
 * non-null.
 */
package com.payu.ui.view.fragments;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

public final class LogoBitmapObserver<T> implements Observer<Bitmap> {
    public final AddNetBankingDetailsFragment fragment;

    public LogoBitmapObserver(AddNetBankingDetailsFragment addNetBankingDetailsFragment) {
        this.fragment = addNetBankingDetailsFragment;
    }

    public final void onChanged(Bitmap bitmap) {
        ImageView imageView = this.fragment.bankImageView;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        ImageView imageView2 = this.fragment.confirmBankImageView;
        if (imageView2 != null) {
            imageView2.setImageBitmap(bitmap);
        }
    }
}
