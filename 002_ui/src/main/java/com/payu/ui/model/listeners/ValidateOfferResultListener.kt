/*
 * Receives the boolean outcome of an offer validation request.
 */
package com.payu.ui.model.listeners

interface ValidateOfferResultListener {
    fun onValidateOfferResponse(isOfferValid : Boolean)
}
