/*
 * Gives CARD, NB, WALLET, UPI and EMI the numbers 1 to 5 in that order; any other PaymentType
 * reads 0, which matches none of these five values.
 */
package com.payu.ui.model.adapters;

import com.payu.base.models.PaymentType;

/* Maps PaymentType ordinals to switch case indices. */
public final class PaymentTypeSwitchMap {
    /**
     * Sized from PaymentType.values(), so every ordinal of the enum is a valid index.
     */
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType = new int[PaymentType.values().length];

    static {
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.CARD.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.NB.ordinal()] = 2;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.WALLET.ordinal()] = 3;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.UPI.ordinal()] = 4;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.EMI.ordinal()] = 5;
    }
}
