package com.payu.ui.view.customViews;

import androidx.fragment.app.Fragment;

import com.payu.base.models.BaseApiLayer;
import com.payu.ui.SdkUiInitializer;
import com.payu.ui.model.listeners.HandleBackPress;
import com.payu.ui.model.models.FragmentModel;

/**
 * Handles back-press events.
 *
 * This class passes the current fragment managed by a {@link FragmentModel}
 * to the SDK's API layer (if available).
 */
public final class BottomSheetBackPressHandler implements HandleBackPress {

    /**
     * Reference to the fragment model containing the currently visible fragment.
     */
    public final FragmentModel fragmentModel;

    /**
     * Constructs a handler that will dispatch back press events
     * for the fragment contained in the provided {@link FragmentModel}.
     *
     * @param fragmentModel The model containing the active fragment.
     */
    public BottomSheetBackPressHandler(FragmentModel fragmentModel){
        this.fragmentModel = fragmentModel;
    }

    /**
     * Invoked when a back-press event is intercepted.
     *
     * It hands the fragment to the {@link BaseApiLayer} held by {@link SdkUiInitializer}.
     */
    @Override
    public void onBackPressed() {
        // The fragment is read at press time, not when the handler is built.
        Fragment fragment = fragmentModel.getFragment();
        if (fragment != null){
            // The layer comes from SdkUiInitializer on every press. When either it or the fragment
            // is missing, the press is dropped here with no fallback.
            BaseApiLayer apiLayer = SdkUiInitializer.INSTANCE.getApiLayer();
            if (apiLayer != null){
                apiLayer.onBackPressed(fragment);
            }
        }
    }
}
