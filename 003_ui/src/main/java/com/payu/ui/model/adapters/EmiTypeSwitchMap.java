/*
 * Holds an int table indexed by PaymentType ordinal in which only EMI is set, to 1; every other
 * type keeps the array default 0.
 */
package com.payu.ui.model.adapters;

import com.payu.base.models.PaymentType;

/* Maps PaymentType ordinals to switch case indices. */
public final class EmiTypeSwitchMap {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType = new int[PaymentType.values().length];

    static {
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.EMI.ordinal()] = 1;
    }
}
