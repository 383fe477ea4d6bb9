/*
 * Holds ordinal-indexed lookup tables for payment types, payment outcomes and card schemes, each
 * mapping a few chosen constants to case numbers starting at 1. The arrays are sized from each
 * enum's values() count and filled once in the static initializer, so any constant left unassigned
 * reads as 0.
 */
package com.payu.ui.viewmodel;

import com.payu.base.models.CardScheme;
import com.payu.base.models.PaymentType;
import com.payu.ui.model.models.PaymentOutcome;

public final class PaymentTypeSwitchMap2 {
    /**
     * Six payment types get distinct numbers, e.g. CARD is 1 and L1_OPTION is 6; any other type
     * reads as 0.
     */
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType = new int[PaymentType.values().length];
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$$;
    public static final int[] $SwitchMap$com$payu$ui$model$models$PaymentOutcome;
    public static final int[] $SwitchMap$com$payu$base$models$CardScheme;

    static {
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.CARD.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.NB.ordinal()] = 2;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.WALLET.ordinal()] = 3;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.EMI.ordinal()] = 4;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.UPI.ordinal()] = 5;
        $SwitchMap$com$payu$base$models$PaymentType[PaymentType.L1_OPTION.ordinal()] = 6;
        // Only CARD is set here, so every other payment type looks up as 0.
        $SwitchMap$com$payu$base$models$PaymentType$ = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$[PaymentType.CARD.ordinal()] = 1;
        // CARD maps to 1 and L1_OPTION to 2 in this table, unlike the first table where L1_OPTION
        // is 6.
        $SwitchMap$com$payu$base$models$PaymentType$$ = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$$[PaymentType.CARD.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$PaymentType$$[PaymentType.L1_OPTION.ordinal()] = 2;
        // SUCCESS maps to 1 and FAILED to 2; any other outcome gives 0.
        $SwitchMap$com$payu$ui$model$models$PaymentOutcome = new int[PaymentOutcome.values().length];
        $SwitchMap$com$payu$ui$model$models$PaymentOutcome[PaymentOutcome.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$payu$ui$model$models$PaymentOutcome[PaymentOutcome.FAILED.ordinal()] = 2;
        // Only AMEX is assigned, so every other card scheme looks up as 0.
        $SwitchMap$com$payu$base$models$CardScheme = new int[CardScheme.values().length];
        $SwitchMap$com$payu$base$models$CardScheme[CardScheme.AMEX.ordinal()] = 1;
    }
}
