/*
 * Holds lookup tables that turn enum constants into small case numbers. Each array is sized to its
 * enum's value count and indexed by ordinal, and all of them are filled once in the static
 * initializer when the class is first used.
 */
package com.payu.ui.viewmodel;

import com.payu.base.models.PaymentState;
import com.payu.base.models.PaymentType;

public final class PaymentStateSwitchMap {
    /**
     * Constants not assigned below keep Java's default 0, so looking up, say, CARD gives 0, while
     * WALLET gives 1 and UPI gives 2.
     */
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType = new int[PaymentType.values().length];
    public static final int[] $SwitchMap$com$payu$base$models$PaymentState;
    /**
     * Both of these tables are filled with the same WALLET-to-1 and UPI-to-2 entries as the first
     * one.
     */
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$$;

    static {
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.WALLET.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.UPI.ordinal()] = 2;
        // PHONE maps to 1 and VPA to 2; every other state reads as 0.
        $SwitchMap$com$payu$base$models$PaymentState = new int[PaymentState.values().length];
        $SwitchMap$com$payu$base$models$PaymentState[PaymentState.PHONE.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentState[PaymentState.VPA.ordinal()] = 2;
        $SwitchMap$com$payu$base$models$PaymentType$ = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$[PaymentType.WALLET.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentType$[PaymentType.UPI.ordinal()] = 2;
        $SwitchMap$com$payu$base$models$PaymentType$$ = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$$[PaymentType.WALLET.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentType$$[PaymentType.UPI.ordinal()] = 2;
    }
}
