/*
 * Writes each non-null card category observed from LiveData into the bin info of the card option
 * held by the fragment's card view model. When that option has no bin info yet, an empty one is
 * attached first so the category has somewhere to go.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.base.models.CardBinInfo;
import com.payu.base.models.CardOption;
import com.payu.ui.viewmodel.BasePaymentViewModel;

public final class CardCategoryObserver<T> implements Observer<String> {

    public final AddCardFragment fragment;

    public CardCategoryObserver(AddCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(String cardCategory) {
        // A null category is ignored, so this observer never clears a category that was already
        // set.
        if (cardCategory != null) {
            BasePaymentViewModel viewModel = this.fragment.cardViewModel;
            CardOption cardOption = viewModel != null ? viewModel.getCardOption() : null;
            // Make sure the card option carries bin info before updating it
            if ((cardOption != null ? cardOption.getCardBinInfo() : null) == null) {
                viewModel = this.fragment.cardViewModel;
                cardOption = viewModel != null ? viewModel.getCardOption() : null;
                if (cardOption != null) {
                    cardOption.setCardBinInfo(new CardBinInfo());
                }
            }
            // The view model and option are read again after the creation step so the bin info
            // just attached is the one updated; if either is null, nothing changes.
            viewModel = this.fragment.cardViewModel;
            cardOption = viewModel != null ? viewModel.getCardOption() : null;
            CardBinInfo cardBinInfo = cardOption != null ? cardOption.getCardBinInfo() : null;
            if (cardBinInfo != null) {
                cardBinInfo.setCardCategory(cardCategory);
            }
        }
    }

}
