/*
 * Receives whether an offer passed validation, as a single boolean result.
 */
package com.payu.ui.model.listeners

interface BottomSheetValidateResultListener {
    fun onValidateResultListener(isOfferValid : Boolean)
}
