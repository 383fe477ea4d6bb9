/*
 * Two ordinal tables for the tooltip enums: TOP, BOTTOM, LEFT and RIGHT get 1 to 4, and END and
 * CENTER get 1 and 2.
 */
package com.payu.ui.model.widgets;

/* Maps the tooltip position and alignment ordinals to switch case indices. */
public final class GravityPositionSwitchMap {
    public static final int[] $SwitchMap$com$payu$ui$model$widgets$Tooltip$GravityPosition = new int[Tooltip.GravityPosition.values().length];
    /**
     * Has no initializer; the static block assigns it only after the position table has been
     * filled.
     */
    public static final int[] $SwitchMap$com$payu$ui$model$widgets$Tooltip$Alignment;

    static {
        $SwitchMap$com$payu$ui$model$widgets$Tooltip$GravityPosition[Tooltip.GravityPosition.TOP.ordinal()] = 1;
        $SwitchMap$com$payu$ui$model$widgets$Tooltip$GravityPosition[Tooltip.GravityPosition.BOTTOM.ordinal()] = 2;
        $SwitchMap$com$payu$ui$model$widgets$Tooltip$GravityPosition[Tooltip.GravityPosition.LEFT.ordinal()] = 3;
        $SwitchMap$com$payu$ui$model$widgets$Tooltip$GravityPosition[Tooltip.GravityPosition.RIGHT.ordinal()] = 4;
        $SwitchMap$com$payu$ui$model$widgets$Tooltip$Alignment = new int[Tooltip.Alignment.values().length];
        $SwitchMap$com$payu$ui$model$widgets$Tooltip$Alignment[Tooltip.Alignment.END.ordinal()] = 1;
        // Any alignment other than END and CENTER keeps 0, which matches neither of the two set
        // values.
        $SwitchMap$com$payu$ui$model$widgets$Tooltip$Alignment[Tooltip.Alignment.CENTER.ordinal()] = 2;
    }
}
