package com.payu.ui.model.managers

import android.os.Handler
import android.os.Looper
import com.payu.base.listeners.BaseTransactionListener
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.utils.ErrorConstants
import java.util.Timer
import java.util.TimerTask

/**
 * This class is responsible for managing the hash generation process and reporting a timeout if no hash arrives in time
 */
class HashManager(val listener: PayUHashGenerationListener, private val transactionListener: BaseTransactionListener) : TimerTask(), PayUHashGenerationListener {

    private val timeOut: Long = 10000 //10 seconds
    private var timer: Timer? = null

    companion object {
        /**
         * Shared by every HashManager and written from the Timer thread, so it is volatile.
         */
        @Volatile
        private var isEnded = false
    }

    fun requestHash(map: HashMap<String, String>) {
        isEnded = false
        this.timer = Timer()
        // Fires once after 10 seconds; run reports a timeout unless a hash arrived first.
        timer?.schedule(this, timeOut)
        SdkUiInitializer.checkoutProListener?.generateHash(map, this)
    }

    override fun onHashGenerated(map: HashMap<String, String>) {
        // A hash that arrives after the timeout is dropped.
        if (!isEnded) {
            timer?.cancel()
            listener.onHashGenerated(map)
        }
    }

    override fun run() {
        if (!isEnded)
            // Posted to the main thread because run executes on the Timer's background thread.
            Handler(Looper.getMainLooper()).post {
                transactionListener.onError(ErrorConstants.TIMEOUT)
            }
        isEnded = true
    }

    override fun cancel(): Boolean {
        return super.cancel()
    }

}
