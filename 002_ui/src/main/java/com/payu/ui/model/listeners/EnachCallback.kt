/*
 * Single-method callback fired when the implementer's tracked operation completes.
 */
package com.payu.ui.model.listeners

interface EnachCallback {
    fun onCompleted()
}
