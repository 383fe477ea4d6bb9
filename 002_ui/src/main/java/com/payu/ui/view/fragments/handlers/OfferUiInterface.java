package com.payu.ui.view.fragments.handlers;

/**
 * Implemented by the screen that hosts the offer toolbar bound by OfferHandler.
 */
public interface OfferUiInterface {

    void onRemoveOffer();

    void onOfferDetailsClick();
}
