/*
 * Fills five int tables at class initialization, each indexed by an enum ordinal and holding the
 * case number a switch branches on. Four tables cover PaymentType and one covers PaymentState.
 * Each table assigns case numbers to just two constants, and all others read 0, which no case
 * label matches.
 */
package com.payu.ui.viewmodel;

import com.payu.base.models.PaymentState;
import com.payu.base.models.PaymentType;

// Ordinal lookup tables for switch statements over PaymentType and PaymentState.
public final class PaymentSwitchMaps {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentState;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$$;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$$$;

    static {
        int[] paymentTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType = paymentTypeMap;
        paymentTypeMap[PaymentType.WALLET.ordinal()] = 1;
        paymentTypeMap[PaymentType.UPI.ordinal()] = 2;
        int[] paymentStateMap = new int[PaymentState.values().length];
        $SwitchMap$com$payu$base$models$PaymentState = paymentStateMap;
        // PHONE reads 1 and VPA reads 2, so a switch can tell these two states apart and send the
        // rest to its default.
        paymentStateMap[PaymentState.PHONE.ordinal()] = 1;
        paymentStateMap[PaymentState.VPA.ordinal()] = 2;
        int[] secondTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$ = secondTypeMap;
        secondTypeMap[PaymentType.WALLET.ordinal()] = 1;
        secondTypeMap[PaymentType.UPI.ordinal()] = 2;
        int[] thirdTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$$ = thirdTypeMap;
        // The order differs from the other tables: here UPI reads 1 and WALLET 2, so case numbers
        // from one table cannot be reused with another.
        thirdTypeMap[PaymentType.UPI.ordinal()] = 1;
        thirdTypeMap[PaymentType.WALLET.ordinal()] = 2;
        int[] fourthTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$$$ = fourthTypeMap;
        fourthTypeMap[PaymentType.WALLET.ordinal()] = 1;
        fourthTypeMap[PaymentType.UPI.ordinal()] = 2;
    }
}
