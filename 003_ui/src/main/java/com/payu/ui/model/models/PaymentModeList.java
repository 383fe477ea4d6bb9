/*
 * Carries a nullable list of payment modes and an availability flag that isAvailable returns
 * unchanged.
 */
package com.payu.ui.model.models;

import com.payu.base.models.PaymentMode;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public final class PaymentModeList {
    @Nullable
    public ArrayList<PaymentMode> paymentModes;
    public boolean available;

    public final boolean isAvailable() {
        return this.available;
    }
}
