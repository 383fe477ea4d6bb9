/*
 * When invoked, it reads pendingRequestCode from the MPinSetupBottomSheet companion and builds a
 * new MPinSetupBottomSheet carrying the SetMPinData passed to the constructor.
 */
package com.payu.ui.view.fragments.onelinewallet

import com.payu.ui.model.models.SetMPinData

internal class PostSetMPinSuccessCallback(private val setMPinData: SetMPinData): Function0<Unit> {
    override fun invoke() {
        MPinSetupBottomSheet.apply {
            val requestCode = pendingRequestCode
            MPinSetupBottomSheet().apply {
                setMPinData = this@PostSetMPinSuccessCallback.setMPinData
            }
        }
    }
}
