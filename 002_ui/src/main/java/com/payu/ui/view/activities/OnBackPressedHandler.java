package com.payu.ui.view.activities;

import androidx.activity.OnBackPressedCallback;

/**
 * Custom implementation of [OnBackPressedCallback] for handling
 * back button presses in [CheckoutActivity].
 *
 * This handler delegates the back press action to [CheckoutActivity.navigateBack].
 */
public final class OnBackPressedHandler extends OnBackPressedCallback{

    /** Reference to the hosting [CheckoutActivity] */
    public final CheckoutActivity activity;

    /**
     * Constructs the backpress handler with a reference to the activity.
     * @param activity The [CheckoutActivity] instance to handle back navigation
     */
    public OnBackPressedHandler(final CheckoutActivity activity){
        // Enabled from the start, so this callback takes back presses for as long as it stays
        // registered and enabled.
        super(true);
        this.activity = activity;
    }

    /**
     * Overrides the default back press behavior
     * and delegates it to [CheckoutActivity.navigateBack].
     */
    @Override
    public void handleOnBackPressed() {
        // All back handling goes through the activity; this callback adds no logic of its own.
        activity.navigateBack();
    }
}
