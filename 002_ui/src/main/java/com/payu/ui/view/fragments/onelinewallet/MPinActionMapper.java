/*
 * Maps the MPinAction ordinals SETMPIN, FORGOTMPIN and TOKENEXPIRED to switch case numbers 1, 2
 * and 3.
 */
package com.payu.ui.view.fragments.onelinewallet;

import com.payu.base.models.MPinAction;

// Ordinal lookup table used when switching over MPinAction.
public abstract class MPinActionMapper {
    public static final int[] $SwitchMap$com$payu$base$models$MPinAction;

    static {
        // Any other action's slot stays 0.
        int[] map = new int[MPinAction.values().length];
        map[MPinAction.SETMPIN.ordinal()] = 1;
        map[MPinAction.FORGOTMPIN.ordinal()] = 2;
        map[MPinAction.TOKENEXPIRED.ordinal()] = 3;
        $SwitchMap$com$payu$base$models$MPinAction = map;
    }
}
