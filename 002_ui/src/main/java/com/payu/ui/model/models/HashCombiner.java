package com.payu.ui.model.models;

public abstract class HashCombiner {
    /**
     * Computes (value.hashCode() + x) * y with int arithmetic, so large results wrap around.
     */
    public static int combineHash(String value, int x, int y) {
        return (value.hashCode() + x) * y;
    }
}
