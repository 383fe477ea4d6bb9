/*
 * Builds two PaymentType lookup tables at class initialization, each mapping an ordinal to a
 * switch case number and leaving unlisted types at 0.
 */
package com.payu.ui.viewmodel;

import com.payu.base.models.PaymentType;

// Ordinal lookup tables for switch statements over PaymentType.
public final class PaymentTypeSwitchMap {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$;

    static {
        int[] paymentTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType = paymentTypeMap;
        // UPI reads 1 here but 2 in the second table, so each switch must use its own table.
        paymentTypeMap[PaymentType.UPI.ordinal()] = 1;
        paymentTypeMap[PaymentType.EMI.ordinal()] = 2;
        int[] walletUpiMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$ = walletUpiMap;
        walletUpiMap[PaymentType.WALLET.ordinal()] = 1;
        walletUpiMap[PaymentType.UPI.ordinal()] = 2;
    }
}
