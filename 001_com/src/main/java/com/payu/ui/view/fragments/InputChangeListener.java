package com.payu.ui.view.fragments;

import org.jetbrains.annotations.NotNull;

/**
 * Notified with the new non-null input text and the resource id of the field it came from.
 */
public interface InputChangeListener {

    void onInputChanged(@NotNull String input, int fieldId);
}
