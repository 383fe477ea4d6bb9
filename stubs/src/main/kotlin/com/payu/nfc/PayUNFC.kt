// Stand-in for the NFC card reader library's PayUNFC (outside package, not available here); written from the library's calls.
package com.payu.nfc

import android.content.Context
import android.util.Log

/** NFC card reader stand-in: there is no NFC reader here, so starting it only writes to the log. */
object PayUNFC {
    @JvmStatic
    fun initNFC(context: Context) {
        Log.i("PayUNFC", "initNFC: no NFC reader available")
    }
}
