package com.payu.ui.view.activities;

import androidx.fragment.app.Fragment;

import com.payu.base.models.BaseApiLayer;
import com.payu.ui.SdkUiInitializer;
import com.payu.ui.model.listeners.HandleBackPress;
import com.payu.ui.model.models.FragmentModel;

/**
 * Handles back press events for a specific {@link FragmentModel}.
 *
 * It passes the current fragment to the SDK's API layer if available.
 */
public final class FragmentBackPressHandler implements HandleBackPress {

    /** The model containing the fragment to which this handler belongs */
    public final FragmentModel fragmentModel;

    /**
     * Constructor to initialize the handler with the fragment model.
     * @param fragmentModel The fragment model whose fragment will handle back navigation
     */
    public FragmentBackPressHandler(FragmentModel fragmentModel){
        this.fragmentModel = fragmentModel;
    }

    /**
     * Called when a back press is triggered.
     * Passes the fragment contained in fragmentModel to the {@link BaseApiLayer}
     * held by {@link SdkUiInitializer}, if both are available.
     */
    @Override
    public void onBackPressed() {
        // The fragment is read on each press, so it is whatever the model holds at that moment.
        Fragment fragment = fragmentModel.getFragment();
        if (fragment != null){
            // The API layer is looked up at press time. If there is no fragment or no layer,
            // nothing is dispatched and no fallback runs here.
            BaseApiLayer apiLayer = SdkUiInitializer.INSTANCE.getApiLayer();
            if (apiLayer != null){
                apiLayer.onBackPressed(fragment);
            }
        }
    }
}
