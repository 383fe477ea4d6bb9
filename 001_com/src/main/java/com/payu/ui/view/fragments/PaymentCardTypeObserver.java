/*
 * Stores each non-null card type from LiveData in the BIN info of the card option held by the add
 * card fragment's EMI view model. A null type is ignored. Nothing happens while the view model or
 * its card option is null.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.base.models.CardBinInfo;
import com.payu.base.models.CardOption;
import com.payu.base.models.CardType;
import com.payu.ui.viewmodel.EmiViewModel;

public final class PaymentCardTypeObserver implements Observer<CardType> {

    public final AddCardFragment fragment;

    public PaymentCardTypeObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(CardType cardType) {
        CardOption cardOption;
        EmiViewModel viewModel;
        CardOption cardOption2;
        EmiViewModel viewModel2;
        if (cardType != null) {
            CardBinInfo cardBinInfo = null;
            // When the card option has no BIN info yet, an empty CardBinInfo is attached first, so
            // the type has an object to go into.
            if ((((viewModel = this.fragment.viewModel) == null || (cardOption = viewModel.cardOption) == null) ? null : cardOption.getCardBinInfo()) == null && (viewModel2 = this.fragment.viewModel) != null && (cardOption2 = viewModel2.cardOption) != null) {
                cardOption2.setCardBinInfo(new CardBinInfo());
            }
            EmiViewModel viewModel3 = this.fragment.viewModel;
            // The BIN info is read back after that step, so the card type is set on whichever
            // object the card option now holds.
            if (!(viewModel3 == null || (cardOption = viewModel3.cardOption) == null || (cardBinInfo = cardOption.getCardBinInfo()) == null)) {
                cardBinInfo.setCardType(cardType);
            }
        }
    }
}
