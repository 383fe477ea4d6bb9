// Stand-in for the NFC card reader library's PayUNFC (outside package, not available here); written from the library's calls.
package com.payu.nfc

import android.content.Context
import android.util.Log
import com.payu.nfc.interfaces.PayUNFCCallback
import com.payu.nfc.model.CardDetails

/**
 * NFC card reader stand-in: there is no NFC hardware here. The add-card screen hands it the
 * callback for the next read; whoever plays the device passes a tapped card to cardTapped.
 */
object PayUNFC {
    private var callback: PayUNFCCallback? = null

    @JvmStatic
    fun initNFC(context: Context) {
        Log.i("PayUNFC", "initNFC: no NFC reader available")
    }

    @JvmStatic
    fun setNFCCallback(callback: PayUNFCCallback?) {
        this.callback = callback
    }

    /** A card tapped on the phone: its details go to the callback that is set, if any. */
    @JvmStatic
    fun cardTapped(cardDetails: CardDetails) {
        callback?.onNFCReadSuccess(cardDetails)
    }
}
