package com.payu.ui.view.activities;

import androidx.activity.OnBackPressedCallback;

/**
 * Custom implementation of {@link OnBackPressedCallback} for handling
 * back button presses in {@link CheckoutActivity}.
 *
 * This handler delegates the back press action to {@link CheckoutActivity#navigateBack()}.
 */
public final class OnBackPressedHandler extends OnBackPressedCallback{

    /** Reference to the hosting {@link CheckoutActivity} */
    public final CheckoutActivity activity;

    /**
     * Constructs the backpress handler with a reference to the activity.
     * @param activity The {@link CheckoutActivity} instance to handle back navigation
     */
    public OnBackPressedHandler(final CheckoutActivity activity){
        // Enabled from the start, so this callback takes back presses for as long as it stays
        // registered and enabled.
        super(true);
        this.activity = activity;
    }

    /**
     * Overrides the default back press behavior
     * and delegates it to {@link CheckoutActivity#navigateBack()}.
     */
    @Override
    public void handleOnBackPressed() {
        // All back handling goes through the activity; this callback adds no logic of its own.
        activity.navigateBack();
    }
}
