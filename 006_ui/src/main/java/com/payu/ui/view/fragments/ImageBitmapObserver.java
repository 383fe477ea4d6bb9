package com.payu.ui.view.fragments;

import android.graphics.Bitmap;

import androidx.lifecycle.Observer;

public final class ImageBitmapObserver<T> implements Observer<Bitmap> {

    public ImageBitmapObserver(AddCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Bitmap imageBitmap) {
        // While emiIcon is null the bitmap is dropped, not kept, so only a later emission can
        // show it.
        if (fragment.emiIcon != null) {
            fragment.emiIcon.setImageBitmap(imageBitmap);
        }
    }


    public final AddCardFragment fragment;
}
