/*
 * Builds, once at class initialization, six int tables that turn an enum constant's ordinal into a
 * small case number, so a switch can branch on the array entry instead of the constant. Each table
 * is sized by its enum's values() length. Any constant left unassigned reads 0, which matches no
 * case label.
 */
package com.payu.ui.viewmodel;

import com.payu.base.models.CardScheme;
import com.payu.base.models.PaymentState;
import com.payu.base.models.PaymentType;
import com.payu.ui.model.models.PaymentOptionCategory;

// Ordinal lookup tables for switch statements over payment states, payment types and card schemes.
public final class CardSchemeResolver {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentState;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$;
    public static final int[] $SwitchMap$com$payu$base$models$PaymentType$$;
    public static final int[] $SwitchMap$com$payu$ui$model$models$PaymentOptionCategory;
    public static final int[] $SwitchMap$com$payu$base$models$CardScheme;

    static {
        int[] paymentStateMap = new int[PaymentState.values().length];
        $SwitchMap$com$payu$base$models$PaymentState = paymentStateMap;
        // Case numbers follow the order of assignment: NBFORM gives 1 and MCP gives 2, up to
        // ONLY_CARD_NUMBER at 5, while any other state yields 0.
        paymentStateMap[PaymentState.NBFORM.ordinal()] = 1;
        paymentStateMap[PaymentState.MCP.ordinal()] = 2;
        paymentStateMap[PaymentState.FULL_CARD_DETAILS.ordinal()] = 3;
        paymentStateMap[PaymentState.MOBILE_CARD_NUMBER.ordinal()] = 4;
        paymentStateMap[PaymentState.ONLY_CARD_NUMBER.ordinal()] = 5;
        int[] paymentTypeMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType = paymentTypeMap;
        paymentTypeMap[PaymentType.CARD.ordinal()] = 1;
        paymentTypeMap[PaymentType.NB.ordinal()] = 2;
        paymentTypeMap[PaymentType.WALLET.ordinal()] = 3;
        paymentTypeMap[PaymentType.EMI.ordinal()] = 4;
        paymentTypeMap[PaymentType.UPI.ordinal()] = 5;
        paymentTypeMap[PaymentType.L1_OPTION.ordinal()] = 6;
        paymentTypeMap[PaymentType.NEFTRTGS.ordinal()] = 7;
        ($SwitchMap$com$payu$base$models$PaymentType$ = new int[PaymentType.values().length])[PaymentType.CARD.ordinal()] = 1;
        int[] cardOptionMap = new int[PaymentType.values().length];
        $SwitchMap$com$payu$base$models$PaymentType$$ = cardOptionMap;
        cardOptionMap[PaymentType.CARD.ordinal()] = 1;
        cardOptionMap[PaymentType.L1_OPTION.ordinal()] = 2;
        // The result is discarded; the call makes sure the enum class is initialized before its
        // ordinals are used.
        PaymentOptionCategory.values();
        // Ordinals of the three-constant enum are inlined.
        int[] optionCategoryMap = new int[3];
        $SwitchMap$com$payu$ui$model$models$PaymentOptionCategory = optionCategoryMap;
        // Ordinal 0 maps to 1 and ordinal 1 to 2, ordinal 2 keeps 0, and only ordinals 0 to 2 fit
        // the array.
        optionCategoryMap[0] = 1;
        optionCategoryMap[1] = 2;
        ($SwitchMap$com$payu$base$models$CardScheme = new int[CardScheme.values().length])[CardScheme.AMEX.ordinal()] = 1;
    }
}
