// Stand-in for the base SDK's OnFetchImageListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import android.graphics.Bitmap;

import com.payu.base.models.ImageDetails;

/** Receives an image. Every method has an empty default body: implementers override only what they use. */
public interface OnFetchImageListener extends BaseApiListener {
    default void onImageGenerated(Bitmap bitmap) {
    }

    default void onImageGenerated(ImageDetails result) {
    }
}
