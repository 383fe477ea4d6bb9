/*
 * Shows each observed bitmap in the wallet fragment's walletImage view. The update is dropped
 * while that view is null, and a null bitmap is passed to the view unchanged.
 */
package com.payu.ui.view.fragments;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

public final class CardImageObserver<T> implements Observer<Bitmap> {

    public final WalletFragment fragment;

    public CardImageObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    @Override
    public final void onChanged(Bitmap bitmap) {
        ImageView imageView = this.fragment.walletImage;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
