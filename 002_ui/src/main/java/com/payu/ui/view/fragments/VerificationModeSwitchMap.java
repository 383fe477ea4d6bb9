/*
 * Maps the NET_BANKING and DEBIT_CARD verification-mode ordinals to switch case numbers 1 and 2.
 */
package com.payu.ui.view.fragments;

import com.payu.base.models.PayUBeneficiaryVerificationMode;

// Ordinal lookup table used when switching over PayUBeneficiaryVerificationMode.
public abstract class VerificationModeSwitchMap {
    public static final int[] $SwitchMap$com$payu$base$models$PayUBeneficiaryVerificationMode;

    static {
        // The array spans every PayUBeneficiaryVerificationMode, so any other mode reads 0 when
        // indexed by its ordinal.
        int[] map = new int[PayUBeneficiaryVerificationMode.values().length];
        map[PayUBeneficiaryVerificationMode.NET_BANKING.ordinal()] = 1;
        map[PayUBeneficiaryVerificationMode.DEBIT_CARD.ordinal()] = 2;
        $SwitchMap$com$payu$base$models$PayUBeneficiaryVerificationMode = map;
    }
}
