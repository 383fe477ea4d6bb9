/*
 * Copies each non-null card type observed from LiveData into the bin info of the card option on
 * the fragment's EMI view model. Empty bin info is attached first when the option lacks it, so the
 * type is not lost.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.base.models.CardBinInfo;
import com.payu.base.models.CardOption;
import com.payu.base.models.CardType;
import com.payu.ui.viewmodel.EmiViewModel;

public final class CardTypeObserver<T> implements Observer<CardType> {

    public final AddCardFragment fragment;

    public CardTypeObserver(AddCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(CardType cardType) {
        // Null card types are skipped entirely, so this observer never resets a previously stored
        // type.
        if (cardType != null) {
            EmiViewModel viewModel = this.fragment.viewModel;
            CardOption cardOption = viewModel != null ? viewModel.cardOption : null;
            // Make sure the card option carries bin info before updating it
            if ((cardOption != null ? cardOption.getCardBinInfo() : null) == null) {
                viewModel = this.fragment.viewModel;
                cardOption = viewModel != null ? viewModel.cardOption : null;
                if (cardOption != null) {
                    cardOption.setCardBinInfo(new CardBinInfo());
                }
            }
            // These lookups are repeated after the possible creation step so the freshly attached
            // bin info is found; a null view model or option leaves everything unchanged.
            viewModel = this.fragment.viewModel;
            cardOption = viewModel != null ? viewModel.cardOption : null;
            CardBinInfo cardBinInfo = cardOption != null ? cardOption.getCardBinInfo() : null;
            if (cardBinInfo != null) {
                cardBinInfo.setCardType(cardType);
            }
        }
    }

}
