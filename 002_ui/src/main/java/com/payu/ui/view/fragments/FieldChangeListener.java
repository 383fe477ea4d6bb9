package com.payu.ui.view.fragments;

public interface FieldChangeListener {

    /**
     * Reports the id of the field that changed, together with its new text.
     */
    void onInputChanged(
            int id,
            String input
    );
}
