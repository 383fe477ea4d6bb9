package com.payu.ui.view.fragments;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

/**
 * Shows each observed bitmap as the add card fragment's EMI icon; skipped while that view is null.
 */
public final class PreviewBitmapObserver<T> implements Observer<Bitmap> {

    public final AddCardFragment fragment;

    public PreviewBitmapObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Bitmap bitmap) {
        Bitmap bitmap2 = bitmap;
        ImageView imageView = this.fragment.emiIcon;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap2);
        }
    }
}
