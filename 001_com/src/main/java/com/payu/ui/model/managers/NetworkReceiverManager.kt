/*
 * Keeps one shared network-change receiver in a field that the registering code must set. When a
 * broadcast arrives and internet is available, the receiver unregisters itself, clears the field
 * and dismisses the snackbar.
 */
package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.payu.ui.model.utils.ViewUtils

object NetworkReceiverManager {

    @JvmField
    var receiver: NetworkChangeReceiver? = null

    // Unregisters the stored receiver once the network is available again
    class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // context!! throws if the broadcast arrives with a null context.
            if (ViewUtils.isInternetAvailable(context!!)) {
                receiver?.let { context.unregisterReceiver(it) }
                receiver = null
                ViewUtils.dismissSnackBar()
            }
        }
    }

}
