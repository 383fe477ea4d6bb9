/*
 * Builds two lookup arrays indexed by PaymentType ordinal that give switches small case numbers;
 * any constant not assigned reads as 0.
 */
package com.payu.ui.viewmodel;

import com.payu.base.models.PaymentType;

/**
 * Ordinal lookup tables used by switches over {@link PaymentType}.
 */
public final class PaymentTypeSwitchMap {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$;

    static {
        // Sized by values().length so every ordinal is in range.
        int[] paymentTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType = paymentTypeMap;
        paymentTypeMap[PaymentType.UPI.ordinal()] = 1;
        paymentTypeMap[PaymentType.EMI.ordinal()] = 2;
        paymentTypeMap[PaymentType.WALLET.ordinal()] = 3;
        // This second numbering differs: WALLET is 1, UPI is 2, and EMI stays 0.
        int[] secondPaymentTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$ = secondPaymentTypeMap;
        secondPaymentTypeMap[PaymentType.WALLET.ordinal()] = 1;
        secondPaymentTypeMap[PaymentType.UPI.ordinal()] = 2;
    }
}
