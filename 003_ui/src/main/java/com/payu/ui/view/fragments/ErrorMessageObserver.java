/*
 * Shows the message of each emitted ErrorResponse through UiUtils.showMessage with the cards
 * drawable, using the saved-cards fragment's current activity.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.base.models.ErrorResponse;
import com.payu.ui.R;
import com.payu.ui.model.utils.UiUtils;

public final class ErrorMessageObserver<T> implements Observer<ErrorResponse> {
    public final SavedCardsFragment fragment;

    public ErrorMessageObserver(SavedCardsFragment savedCardsFragment) {
        this.fragment = savedCardsFragment;
    }

    public final void onChanged(ErrorResponse errorResponse) {
        // getActivity returns null while the fragment is detached, and that value is passed on as
        // it is.
        UiUtils.Companion.showMessage(errorResponse.getErrorMessage(), Integer.valueOf(R.drawable.payu_cards), this.fragment.getActivity());
    }
}
