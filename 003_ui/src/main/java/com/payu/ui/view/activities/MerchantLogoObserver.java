/*
 * Sets each emitted drawable on the merchant logo image view, looking the view up by id on every
 * change instead of keeping a reference.
 */
package com.payu.ui.view.activities;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

import com.payu.ui.R;

public final class MerchantLogoObserver<T> implements Observer<Drawable> {
    public final CheckoutActivity activity;

    public MerchantLogoObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(Drawable drawable) {
        ((ImageView) this.activity.findViewById(R.id.img_merchant_logo)).setImageDrawable(drawable);
    }
}
