/*
 * Lets an implementer supply its own handling for a back press.
 */
package com.payu.ui.model.listeners

interface HandleBackPress {
    fun onBackPressed()
}
