// Stand-in for the base SDK's ImageParam (outside package, not available here); written from the library's calls.
package com.payu.base.models

/**
 * Which image to fetch for a payment option, and the drawable to show until (or instead of) it.
 *
 * The library builds it under three sets of argument names (paymentOption/shouldRedirectDeeplink/
 * defaultDrawableRes, optionDetail/hasConsent/placeHolderDrawable, and defaultImage for the
 * drawable), so each set has its own constructor; the trailing marker parameters only keep those
 * constructors apart on the JVM. Positional calls take the 3- or 4-argument constructor.
 */
class ImageParam(
    val paymentOption: PaymentOption,
    val shouldRedirectDeeplink: Boolean,
    val defaultDrawableRes: Int,
    val convertedCurrency: String?
) {
    constructor(paymentOption: PaymentOption, shouldRedirectDeeplink: Boolean, defaultDrawableRes: Int) :
        this(paymentOption, shouldRedirectDeeplink, defaultDrawableRes, convertedCurrency = null)

    constructor(optionDetail: PaymentOption, hasConsent: Boolean, placeHolderDrawable: Int, marker: Unit = Unit) :
        this(optionDetail, hasConsent, placeHolderDrawable, convertedCurrency = null)

    constructor(paymentOption: PaymentOption, shouldRedirectDeeplink: Boolean, defaultImage: Int, marker: Nothing? = null) :
        this(paymentOption, shouldRedirectDeeplink, defaultImage, convertedCurrency = null)
}
