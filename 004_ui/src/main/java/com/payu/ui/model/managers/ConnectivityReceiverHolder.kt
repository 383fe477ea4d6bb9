/*
 * Keeps one connectivity broadcast receiver that, once the network is available again, unregisters
 * itself, clears the shared reference and dismisses the offline snackbar. Unregistering runs only
 * while the holder field is set; otherwise only the snackbar is dismissed.
 */
package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.payu.ui.model.utils.SnackbarHelper

object ConnectivityReceiverHolder {
    var receiver: ConnectivityReceiver? = null

    class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (SnackbarHelper.isNetworkAvailable(context!!)) {
                // Network is back: stop listening and hide the offline notice
                receiver?.let {
                    context.unregisterReceiver(it)
                    receiver = null
                }
                SnackbarHelper.dismissSnackbar()
            }
        }
    }
}
