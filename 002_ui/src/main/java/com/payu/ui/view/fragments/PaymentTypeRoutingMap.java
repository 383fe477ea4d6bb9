/*
 * Maps the UPI, WALLET, NB, BNPL and CARD ordinals to switch case numbers 1 to 5, numbered
 * differently from the other PaymentType tables.
 */
package com.payu.ui.view.fragments;

import com.payu.base.models.PaymentType;

// Ordinal lookup table used when switching over PaymentType.
public abstract class PaymentTypeRoutingMap {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType;

    static {
        // Unlisted types such as EMI and UPI_INTENT keep 0.
        int[] map = new int[PaymentType.values().length];
        map[PaymentType.UPI.ordinal()] = 1;
        map[PaymentType.WALLET.ordinal()] = 2;
        map[PaymentType.NB.ordinal()] = 3;
        map[PaymentType.BNPL.ordinal()] = 4;
        map[PaymentType.CARD.ordinal()] = 5;
        $SwitchMap$com$payu$base$models$PaymentType = map;
    }
}
