/*
 * Callback for a finished input value together with an Int position.
 */
package com.payu.ui.view.fragments

interface OnCardInputListener {
    fun onValueReady(data: String, position: Int)
}
