package com.payu.ui.view.fragments;

import com.payu.base.models.ImageDetails;
import com.payu.ui.model.utils.ImageViewUtils;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

/**
 * Shows each observed image as the add card fragment's EMI icon; skipped while that view is null.
 */
public final class PreviewBitmapObserver implements Observer<ImageDetails> {

    public final AddCardFragment fragment;

    public PreviewBitmapObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(ImageDetails imageDetails) {
        ImageView imageView = this.fragment.emiIcon;
        if (imageView != null) {
            ImageViewUtils.INSTANCE.setImage(imageView, imageDetails);
        }
    }
}
