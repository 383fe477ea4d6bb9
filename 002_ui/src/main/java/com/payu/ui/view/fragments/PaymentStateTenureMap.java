/*
 * Maps five tenure-eligibility PaymentState ordinals to switch case numbers 1 to 5, in the order
 * listed.
 */
package com.payu.ui.view.fragments;

import com.payu.base.models.PaymentState;

// Ordinal lookup table used when switching over PaymentState.
public abstract class PaymentStateTenureMap {
    public static final int[] $SwitchMap$com$payu$base$models$PaymentState;

    static {
        // The array covers every PaymentState, so unlisted states keep 0. For example,
        // CardTenureEligibility reads 1 and MobilePanTenureEligibility reads 4.
        int[] map = new int[PaymentState.values().length];
        map[PaymentState.CardTenureEligibility.ordinal()] = 1;
        map[PaymentState.CardnumMobileTenureEligibility.ordinal()] = 2;
        map[PaymentState.CardMobileTenureEligibility.ordinal()] = 3;
        map[PaymentState.MobilePanTenureEligibility.ordinal()] = 4;
        map[PaymentState.CardnumTenureEligibility.ordinal()] = 5;
        $SwitchMap$com$payu$base$models$PaymentState = map;
    }
}
