package com.payu.ui.view.fragments;

import org.jetbrains.annotations.NotNull;

/**
 * Notified with the new non-null input text and an int argument.
 */
public interface InputChangeListener {

    void onInputChanged(@NotNull String input, int inputType);
}
