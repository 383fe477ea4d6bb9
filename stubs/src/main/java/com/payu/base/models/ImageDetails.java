// Stand-in for the base SDK's ImageDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** An image and its kind (Bitmap or Drawable). */
public class ImageDetails {
    private DrawableType type;
    private Object image;

    public ImageDetails() {
    }

    public ImageDetails(DrawableType type, Object image) {
        this.type = type;
        this.image = image;
    }

    public DrawableType getType() { return type; }
    public void setType(DrawableType type) { this.type = type; }

    public Object getImage() { return image; }
    public void setImage(Object image) { this.image = image; }
}
