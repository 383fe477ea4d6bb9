package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.payu.ui.model.utils.ViewUtils

/**
 * This class is responsible for registering and unregistering the network change receiver to track the network change
 */
object NetworkManager {
    private var networkChangeReceiver: NetworkChangeReceiver? = null
    private const val CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE"


    fun registerReceiver(context: Context?) {
        // A receiver still held from an earlier call is let go first, so only one stays registered.
        unRegisterReceiver(context)
        networkChangeReceiver = NetworkChangeReceiver()
        context?.registerReceiver(networkChangeReceiver, IntentFilter(CONNECTIVITY_CHANGE))
    }

    fun unRegisterReceiver(context: Context?) {
        // Unregisters only while a receiver is held, so a second call does nothing instead of
        // making Android throw.
        networkChangeReceiver?.let {
            context?.unregisterReceiver(networkChangeReceiver)
            networkChangeReceiver = null
        }
    }

    class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Listens only until connectivity returns, then unregisters itself and hides the
            // offline snackbar.
            if (ViewUtils.isInternetAvailable(context!!)) {
                unRegisterReceiver(context)
                ViewUtils.dismissSnackBar()
            }
        }
    }
}
