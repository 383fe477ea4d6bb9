package com.payu.ui.view.fragments.handlers;

/**
 * Declares no members, so implementing it adds no obligations.
 */
public interface OfferUiInterface {
}
