/*
 * Callbacks that let an offer details view update offers and close its bottom sheet.
 */
package com.payu.ui.model.listeners

interface OnOfferDetailsListener {

    fun updateSelectedOfferForUserSelected()
    fun showChangeOfferView(shouldShowChangeOffer: Boolean, isAutoApply: Boolean)
    fun updateOffer()
    fun hideBottomSheet()
}
