package com.payu.ui.view.fragments

import android.view.View
import android.widget.EditText
import com.payu.base.models.BnplOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.utils.ViewUtils

/**
 * A listener responsible for handling phone number verification actions, 
 * typically triggered from a bottom sheet UI.
 *
 * This class implements [BottomSheetVerificationListener] to handle phone/VPA input verification.
 * It connects the UI interaction with the SDK's eligibility check logic.
 */
class PhoneVerificationListener(
    private val fragment: PaymentOptionFragment,
    private val bnplOption: BnplOption
) : BottomSheetVerificationListener {
    /**
     * Callback for verifying payment method eligibility.
     *
     * @param view The view holding the phone/VPA input field.
     * @param verificationResultListener A callback to notify about the result.
     */
    override fun onClick(view: View?, verificationResultListener: VerificationResultListener) {
        // Keyboard hidden before the call; requireActivity throws IllegalStateException if the
        // fragment is detached.
        ViewUtils.hideSoftKeyboard(fragment.requireActivity())
        // The shared phone/UPI field is stored as phoneNumber before the eligibility check reads
        // the option.
        bnplOption.phoneNumber =
            view?.findViewById<EditText>(R.id.etPhoneAndUPI)?.text.toString()
        // With no API layer, no check runs and verificationResultListener is never called.
        SdkUiInitializer.apiLayer?.verifyEligibilityAPI(
            bnplOption,
            BnplEligibilityListener(
                fragment,
                verificationResultListener
            ),
        )
    }

}
