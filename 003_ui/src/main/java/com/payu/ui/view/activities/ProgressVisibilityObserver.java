/*
 * Drives the checkout activity's card error, offer and consent views from one Boolean; each view
 * is changed only when its reference is non-null.
 */
package com.payu.ui.view.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class ProgressVisibilityObserver<T> implements Observer<Boolean> {
    public final CheckoutActivity activity;

    public ProgressVisibilityObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(Boolean bool) {
        // Null is treated the same as true: the card error text is hidden and the consent text
        // shown, while the offer layout is left as it is.
        if (bool == null || bool.booleanValue()) {
            TextView textView = this.activity.cardErrorText;
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            TextView consentText = this.activity.getConsentText();
            if (consentText != null) {
                consentText.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        // On false the offer layout is hidden and the card error text shown; the consent text ends
        // up visible in both branches.
        LinearLayout linearLayout = this.activity.offerTextLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        TextView textView2 = this.activity.cardErrorText;
        if (textView2 != null) {
            textView2.setVisibility(View.VISIBLE);
        }
        TextView consentText2 = this.activity.getConsentText();
        if (consentText2 != null) {
            consentText2.setVisibility(View.VISIBLE);
        }
    }
}
