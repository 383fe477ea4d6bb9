/*
 * Maps BottomSheetType ordinals to switch case numbers: L2_TOP_BANKS to 1 and L1_BOTTOM_SHEET to
 * 2.
 */
package com.payu.ui.view.customViews;

import com.payu.base.models.BottomSheetType;

// Ordinal lookup table used when switching over BottomSheetType.
public abstract class BottomSheetTypeMap {
    public static final int[] $SwitchMap$com$payu$base$models$BottomSheetType;

    static {
        // Every other type keeps 0, since the array spans all enum values.
        int[] map = new int[BottomSheetType.values().length];
        map[BottomSheetType.L2_TOP_BANKS.ordinal()] = 1;
        map[BottomSheetType.L1_BOTTOM_SHEET.ordinal()] = 2;
        $SwitchMap$com$payu$base$models$BottomSheetType = map;
    }
}
