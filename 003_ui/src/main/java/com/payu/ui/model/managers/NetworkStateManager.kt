/*
 * Keeps one shared connectivity receiver in a companion field. When a broadcast shows the network
 * is available, the receiver unregisters the stored instance and clears the field. It then
 * dismisses and resets the shared snackbar state in UiUtils.
 */
package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.payu.ui.model.utils.UiUtils

class NetworkStateManager {

    /**
     * Once the network is available, unregisters itself and dismisses the shown snackbar.
     */
    class NetworkReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            context ?: throw NullPointerException()

            if (UiUtils.isNetworkAvailable(context)) {

                // Reading the field into a local lets the null check and unregister use the same
                // value.
                val networkReceiver = receiver

                if (networkReceiver != null) {
                    context.unregisterReceiver(networkReceiver)
                    // Clearing the field stops a later broadcast from unregistering an already
                    // removed receiver.
                    receiver = null
                }

                if (UiUtils.snackbar != null && UiUtils.snackbar?.isShown == true) {
                    UiUtils.snackbar?.dismiss()
                    UiUtils.snackbar = null
                    UiUtils.snackbarMessage = null
                    UiUtils.snackbarIcon = null
                }

            }

        }
    }

    companion object {
        var receiver: NetworkReceiver? = null
        val instance = NetworkStateManager()
    }

}
