package com.payu.ui.view.fragments;

public interface FieldChangeListener {

    /**
     * Reports which field changed, together with the position of its form.
     */
    void onResult(
            int formPosition,
            String fieldName
    );
}
