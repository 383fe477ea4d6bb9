/*
 * Click callback given the view plus a listener for the verification result.
 */
package com.payu.ui.model.listeners

import android.view.View

interface BottomSheetVerificationListener {
    fun onClick(v: View?, verificationResultListener : VerificationResultListener)
}
