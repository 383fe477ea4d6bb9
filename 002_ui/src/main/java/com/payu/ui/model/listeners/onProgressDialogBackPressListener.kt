/*
 * Callback invoked when back is pressed while a progress dialog shows.
 */
package com.payu.ui.model.listeners

interface onProgressDialogBackPressListener {
    fun onBackPressListener()
}
