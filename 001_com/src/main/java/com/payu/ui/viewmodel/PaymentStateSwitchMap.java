/*
 * Maps PaymentState ordinals to case numbers at class initialization: MOBILE_CARD_NUMBER reads 1,
 * ONLY_CARD_NUMBER reads 2, and every other state reads 0, which no case matches.
 */
package com.payu.ui.viewmodel;

import com.payu.base.models.PaymentState;

// Ordinal lookup table for switch statements over PaymentState.
public final class PaymentStateSwitchMap {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentState;

    static {
        int[] paymentStateMap = new int[PaymentState.values().length];
        $SwitchMap$com$payu$base$models$PaymentState = paymentStateMap;
        paymentStateMap[PaymentState.MOBILE_CARD_NUMBER.ordinal()] = 1;
        paymentStateMap[PaymentState.ONLY_CARD_NUMBER.ordinal()] = 2;
    }
}
