/*
 * Maps the CARD, UPI, UPI_INTENT, NB, WALLET and BNPL ordinals to switch case numbers 1 to 6.
 */
package com.payu.ui.view.fragments;

import com.payu.base.models.PaymentType;

// Ordinal lookup table used when switching over PaymentType.
public abstract class PaymentTypeMappings {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType;

    static {
        // Every other PaymentType, for example EMI, keeps the default 0 in this array.
        int[] map = new int[PaymentType.values().length];
        map[PaymentType.CARD.ordinal()] = 1;
        map[PaymentType.UPI.ordinal()] = 2;
        map[PaymentType.UPI_INTENT.ordinal()] = 3;
        map[PaymentType.NB.ordinal()] = 4;
        map[PaymentType.WALLET.ordinal()] = 5;
        map[PaymentType.BNPL.ordinal()] = 6;
        $SwitchMap$com$payu$base$models$PaymentType = map;
    }
}
