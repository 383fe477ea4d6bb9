/*
 * Maps the EMI, UPI_INTENT, WALLET and OPEN_LOOP_WALLET ordinals to switch case numbers 1 to 4.
 */
package com.payu.ui.view.fragments;

import com.payu.base.models.PaymentType;

// Ordinal lookup table used when switching over PaymentType.
public abstract class PaymentTypeEmiMap {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType;

    static {
        // Sized to all PaymentType values, so unlisted types such as CARD keep 0.
        int[] map = new int[PaymentType.values().length];
        map[PaymentType.EMI.ordinal()] = 1;
        map[PaymentType.UPI_INTENT.ordinal()] = 2;
        map[PaymentType.WALLET.ordinal()] = 3;
        map[PaymentType.OPEN_LOOP_WALLET.ordinal()] = 4;
        $SwitchMap$com$payu$base$models$PaymentType = map;
    }
}
