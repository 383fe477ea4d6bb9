/*
 * Shows each observed bitmap in the net banking details fragment's ivBankImage view. The update is
 * dropped while that view is null, and a null bitmap is passed to the view unchanged.
 */
package com.payu.ui.view.fragments;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

public final class PreviewImageObserver<T> implements Observer<Bitmap> {

    public final NetBankingDetailsFragment fragment;

    public PreviewImageObserver(NetBankingDetailsFragment netBankingDetailsFragment) {
        this.fragment = netBankingDetailsFragment;
    }

    @Override
    public final void onChanged(Bitmap bitmap) {
        ImageView imageView = this.fragment.ivBankImage;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
