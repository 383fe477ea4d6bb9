package com.payu.ui.view.fragments;

import android.graphics.Bitmap;

import androidx.lifecycle.Observer;

public final class ImageBitmapObserver<T> implements Observer<Bitmap> {

    public ImageBitmapObserver(BaseSheetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Bitmap imageBitmap) {
        // While imageView is null the bitmap is dropped, not kept, so only a later emission can
        // show it.
        if (fragment.imageView != null) {
            fragment.imageView.setImageBitmap(imageBitmap);
        }
    }


    public final BaseSheetFragment fragment;
}
