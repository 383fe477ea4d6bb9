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

    /**
     * Belongs to this request only and is written from the Timer thread, so it is volatile.
     */
    @Volatile
    private var isEnded = false

    fun requestHash(map: HashMap<String, String>) {
        isEnded = false
        this.timer = Timer()
        // Fires once after 10 seconds; run reports a timeout unless a hash arrived first.
        timer?.schedule(this, timeOut)
        SdkUiInitializer.checkoutProListener?.generateHash(map, this)
    }

    override fun onHashGenerated(map: HashMap<String, String>) {
        // A hash that arrives after the timeout is dropped.
        synchronized(this) {
            if (isEnded) return
            isEnded = true
        }
        timer?.cancel()
        listener.onHashGenerated(map)
    }

    override fun run() {
        timer?.cancel()
        synchronized(this) {
            if (isEnded) return
            isEnded = true
        }
        // Posted to the main thread because run executes on the Timer's background thread.
        Handler(Looper.getMainLooper()).post {
            transactionListener.onError(ErrorConstants.TIMEOUT)
        }
    }

    override fun cancel(): Boolean {
        return super.cancel()
    }

}
