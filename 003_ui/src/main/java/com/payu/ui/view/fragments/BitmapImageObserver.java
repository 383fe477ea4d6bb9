/*
 * Shows each emitted bitmap in the wallet fragment's image view and does nothing while that view
 * reference is null.
 */
package com.payu.ui.view.fragments;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

public final class BitmapImageObserver<T> implements Observer<Bitmap> {
    public final WalletFragment fragment;

    public BitmapImageObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    public final void onChanged(Bitmap bitmap) {
        ImageView imageView = this.fragment.walletImage;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
