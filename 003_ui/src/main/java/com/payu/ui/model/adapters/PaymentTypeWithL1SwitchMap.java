/*
 * Same kind of ordinal table, but UPI gets 3 and WALLET 4, and L1_OPTION adds the value 6.
 */
package com.payu.ui.model.adapters;

import com.payu.base.models.PaymentType;

/* Maps PaymentType ordinals to switch case indices. */
public final class PaymentTypeWithL1SwitchMap {
    /**
     * Any type not listed keeps the default 0; for example, reading 6 means the PaymentType was
     * L1_OPTION.
     */
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType = new int[PaymentType.values().length];

    static {
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.CARD.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.NB.ordinal()] = 2;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.UPI.ordinal()] = 3;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.WALLET.ordinal()] = 4;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.EMI.ordinal()] = 5;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.L1_OPTION.ordinal()] = 6;
    }
}
