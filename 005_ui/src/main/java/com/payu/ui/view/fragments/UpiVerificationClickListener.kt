package com.payu.ui.view.fragments

import android.view.View
import android.widget.EditText
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.BottomSheetVerificationListener
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.utils.ViewUtils

/**
 * Handles a click in the verification bottom sheet for a UPI eligibility check. Hides the IME,
 * writes the typed VPA into the model, strips any pre-selected category, and delegates to the
 * eligibility API.
 */
internal class UpiVerificationClickListener(
    private val fragment: PaymentOptionFragment,
    private val upiOption: UPIOption
) : BottomSheetVerificationListener {

    override fun onClick(
        view: View?,
        verificationResultListener: VerificationResultListener
    ) {
        // Clears the keyboard before the async call so the sheet can show the result.
        ViewUtils.hideSoftKeyboardFromToken(fragment.requireActivity(), view)
        upiOption.vpa = view?.findViewById<EditText>(R.id.etPhoneAndUPI)?.text.toString()
        // Cleared so the eligibility check is not tied to a previously chosen category.
        upiOption.category = null
        // Without an API layer nothing is sent and the result listener is never called.
        SdkUiInitializer.getApiLayer()
            ?.verifyEligibilityAPI(upiOption, EligibilityResultAdapter(verificationResultListener))
    }
}
