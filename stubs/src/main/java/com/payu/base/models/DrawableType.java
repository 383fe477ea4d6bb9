// Stand-in for the base SDK's DrawableType (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum DrawableType {
    Bitmap, PictureDrawable
}
