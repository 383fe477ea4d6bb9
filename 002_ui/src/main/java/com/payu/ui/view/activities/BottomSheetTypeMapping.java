/*
 * Builds a table from BottomSheetType ordinals to switch case numbers, with only L1_BOTTOM_SHEET
 * given a case number, 1.
 */
package com.payu.ui.view.activities;

import com.payu.base.models.BottomSheetType;

// Ordinal lookup table used when switching over BottomSheetType.
public abstract class BottomSheetTypeMapping {
    public static final int[] $SwitchMap$com$payu$base$models$BottomSheetType;

    static {
        // The array is sized to every enum value, so all other types keep the default 0.
        int[] map = new int[BottomSheetType.values().length];
        map[BottomSheetType.L1_BOTTOM_SHEET.ordinal()] = 1;
        $SwitchMap$com$payu$base$models$BottomSheetType = map;
    }
}
