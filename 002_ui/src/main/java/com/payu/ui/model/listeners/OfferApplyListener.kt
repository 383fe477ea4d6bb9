/*
 * Callback for removing an offer, told whether it was auto-applied.
 */
package com.payu.ui.model.listeners

interface  OfferApplyListener  {
    fun removeOffer(isAutoApply: Boolean)
}
