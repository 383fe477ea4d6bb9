/*
 * afterTextChanged first resets the view model's LiveData flags and records the new number, then
 * branches on the flow's payment state to switch verify, pay, hint and error flags back on where
 * the text allows. beforeTextChanged keeps the old text in fragment.label, and the UPI suggestion
 * and caret steps compare the new text with it to tell a one-character append from other edits.
 * UPI handle filtering runs after the state handling, and the caret step runs last. Without a view
 * model only the caret step runs.
 */
package com.payu.ui.view.fragments

import android.text.Editable
import android.text.TextWatcher
import com.payu.base.models.BnplOption
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.WalletViewModel

/**
 * [TextWatcher] attached to the phone/VPA input. Drives:
 *
 *  - input/pay/verify button state (per payment state, payment type and SI mode),
 *  - field validation (phone numbers and VPAs),
 *  - inline error and helper text,
 *  - UPI handle suggestions while the user types after "@",
 *  - and moving the cursor to the end when a single character was appended.
 */
internal class PaymentInputWatcher(private val fragment: PaymentInputFragment) : TextWatcher {

    /**
     * Sets the phone field back to the default rounded background and stroke colour;
     * afterTextChanged calls this on every UPI edit.
     */
    private fun phoneFieldBackGroundClean() {
        fragment.phoneNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
        ViewUtils.updateStrokeColor(fragment.requireContext(), fragment.phoneNumberLayout, R.color.payu_color_338f9dbd)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Saves the text as it was before the edit, for the append checks in handleUpiTyping and
        // applyCaretSpaceHack.
        fragment.label = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Intentionally empty – real work happens in afterTextChanged.
    }

    override fun afterTextChanged(editable: Editable?) {
        val vm = fragment.viewModel
        if (vm != null) {
            val inputText = editable.toString()
            // Every edit first clears the selection flag, turns validity, pay and consent off and
            // shows the input, so each state handler only has to turn on what the new text allows.
            InternalConfig.setPaymentOptionSelected(false)
            vm.validLive.value = false
            vm.inputVisibleLive.value = true
            vm.payEnabledLive.value = false
            vm.consentVisibleLive.value = false
            // phoneChanged is false only while no number had been recorded yet.
            vm.phoneChanged = vm.phoneNumber != null
            vm.phoneNumber = inputText

            when (vm.flowState?.paymentState) {
                PaymentState.VIEW_ALL_PAYMENT_OPTIONS -> handleViewAllState(vm, inputText)
                PaymentState.VIEW_MORE_OPTIONS        -> handleViewMoreState(vm, inputText)
                PaymentState.VIEW_LOADED_PREFERRED_OPTIONS -> handlePreferredOptionsState(vm, inputText)
                // In this state only the pay flag depends on the text, and it is on exactly when
                // isValidPhoneNumber accepts it.
                PaymentState.PHONE_NUMBER_INPUT -> {
                    vm.inputVisibleLive.value = false
                    vm.payEnabledLive.value = Utils.isValidPhoneNumber(inputText)
                }
                else -> Unit
            }
        }

        // viewModel is read again here, so this is skipped without one; when the text has an '@',
        // the showHintLive value set by handleUpiTyping is the one left.
        if (fragment.viewModel?.selectedType == PaymentType.UPI) {
            phoneFieldBackGroundClean()
            fragment.viewModel?.let { handleUpiTyping(it, editable) }
        }

        // Runs whether or not a view model exists.
        applyCaretSpaceHack(editable)
    }

    /**
     * Wallet and UPI only set verify, pay and error flags, while EMI and BNPL start an eligibility
     * check with the typed text.
     */
    private fun handleViewAllState(vm: WalletViewModel, inputText: String) {
        when (vm.selectedType) {
            PaymentType.WALLET -> {
                vm.verifyEnabledLive.value = Utils.isValidPhoneNumber(inputText)
            }
            PaymentType.UPI -> {
                vm.inputVisibleLive.value = false
                if (inputText.trim().isNotEmpty()) {
                    vm.errorTextLive.value = ""
                    vm.inputVisibleLive.value = false
                    vm.verifyEnabledLive.value = !inputText.contains('@')
                    // The error shows only for text without an '@' that isValidNumber accepts.
                    vm.showErrorLive.value = !inputText.contains('@') && Utils.isValidNumber(inputText)
                    vm.showHintLive.value = false
                    if (Utils.isValidPhoneNumber(inputText)) {
                        vm.payEnabledLive.value = true
                        vm.verifiedIconLive.value = true
                    }
                } else {
                    vm.showErrorLive.value = false
                }
                vm.showHintLive.value = false
                // These last two assignments decide the final flags: the hint stays hidden and
                // verify follows isValidPhoneNumber alone, replacing the '@'-based value set
                // above.
                vm.verifyEnabledLive.value = Utils.isValidPhoneNumber(inputText)
            }
            // Only the first payment option is checked, and only when it is an EMIOption; its own
            // isEligible value is passed through.
            PaymentType.EMI -> {
                (vm.paymentOptions?.get(0) as? EMIOption)?.let { emi ->
                    vm.checkEligibility(emi, inputText, emi.isEligible)
                }
            }
            PaymentType.BNPL -> {
                val bnpl = vm.selectedOption as? BnplOption
                val eligible = bnpl?.isEligible
                // BNPL is checked only when the selected option is a BnplOption with a known
                // eligibility value.
                if (bnpl != null && eligible != null) {
                    vm.checkEligibility(bnpl, inputText, eligible)
                }
            }
            else -> Unit
        }
    }

    private fun handleViewMoreState(vm: WalletViewModel, inputText: String) {
        // With SI parameters the field is treated as VPA entry: verify needs non-blank text, the
        // supported-VPA text and consent are shown, and the hint follows '@'.
        if (Utils.SIParams != null) {
            vm.verifyEnabledLive.value = inputText.trim().isNotEmpty()
            vm.verifiedTextLive.value = vm.appContext.getString(R.string.payu_vpa_supported_text)
            vm.consentVisibleLive.value = true
            vm.verifiedColorLive.value = R.color.payu_color_0065ff
            vm.showHintLive.value = inputText.contains('@')
        } else {
            vm.inputVisibleLive.value = false
            if (inputText.trim().isNotEmpty()) {
                vm.errorTextLive.value = ""
                vm.inputVisibleLive.value = inputText.contains('@')
                vm.verifyEnabledLive.value = inputText.contains('@')
                vm.showErrorLive.value = false
                vm.showHintLive.value = inputText.contains('@')
            } else {
                vm.showErrorLive.value = false
            }
            // These final lines replace the branch's values: for example, "abc" ends with verify
            // on and the hint off, though it has no '@'.
            vm.showHintLive.value = inputText.contains('@')
            vm.verifyEnabledLive.value = inputText.trim().isNotEmpty()
        }
    }

    /**
     * Same as handleViewMoreState, except that the non-SI branch also shows the number error and
     * turns pay on for a valid phone number.
     */
    private fun handlePreferredOptionsState(vm: WalletViewModel, inputText: String) {
        if (Utils.SIParams != null) {
            vm.verifyEnabledLive.value = inputText.trim().isNotEmpty()
            vm.verifiedTextLive.value = vm.appContext.getString(R.string.payu_vpa_supported_text)
            vm.consentVisibleLive.value = true
            vm.verifiedColorLive.value = R.color.payu_color_0065ff
            vm.showHintLive.value = inputText.contains('@')
        } else {
            vm.inputVisibleLive.value = false
            if (inputText.trim().isNotEmpty()) {
                vm.errorTextLive.value = ""
                vm.inputVisibleLive.value = inputText.contains('@')
                vm.verifyEnabledLive.value = inputText.contains('@')
                vm.showErrorLive.value = !inputText.contains('@') && Utils.isValidNumber(inputText)
                vm.showHintLive.value = inputText.contains('@')
                if (Utils.isValidPhoneNumber(inputText)) {
                    vm.payEnabledLive.value = true
                    vm.verifiedIconLive.value = true
                }
            } else {
                vm.showErrorLive.value = false
            }
            vm.showHintLive.value = inputText.contains('@')
            vm.verifyEnabledLive.value = inputText.trim().isNotEmpty()
        }
    }

    /** Filters the prefixed handle list based on what's after the last '@' and updates suggestions. */
    private fun handleUpiTyping(vm: WalletViewModel, editable: Editable?) {
        val text = editable.toString()
        val previous = fragment.label
        // atIndex and posNew hold the same index and are used only after the '@' check, so neither
        // is -1 where it is read.
        val atIndex = text.lastIndexOf('@')

        if (text.contains("@")) {
            val filtered = ArrayList<String>()
            val posNew = text.lastIndexOf('@')
            if (text.contains("@")) {
                // subNew keeps the '@', so "user@ok" gives "@ok", and only handles that start with
                // that text are kept.
                val subNew = text.substring(posNew)
                // When the text grew from the previous text, the already narrowed prefixedHandles
                // list is filtered again; after a deletion or other edit the search restarts from
                // allHandles. For example, "a@o" to "a@ok" narrows the list, and "a@ok" to "a@o"
                // restarts it.
                if (text.length >= previous.length && text.startsWith(previous)) {
                    for (x in vm.prefixedHandles) {
                        if (x.startsWith(subNew)) filtered += x
                    }
                } else {
                    for (x in vm.allHandles) {
                        if (x.startsWith(subNew)) filtered += x
                    }
                }
            }
            // The list is replaced in place, so the next append filters from this narrower list.
            vm.prefixedHandles.clear()
            vm.prefixedHandles.addAll(filtered)
            vm.showHintLive.value = filtered.size > 0
            val exact = text.substring(atIndex)
            // When the text after the last '@' equals a remaining handle, the whole text is
            // selected, and the cursor is moved to the end if the edit was an append.
            if (filtered.contains(exact)) {
                vm.selectHandle(text)
                if (text.dropLast(1) == previous || text.startsWith(previous)) {
                    vm.cursorLive.value = text.length
                }
            }
        }
    }

    /** Moves the cursor to the end when exactly one character was appended to the previous text. */
    private fun applyCaretSpaceHack(editable: Editable?) {
        val newText = editable.toString()
        // dropLast(1) matching the old text means exactly one character was added at the end, as
        // in "abc" to "abcd"; pastes, deletions and inserts in the middle leave the cursor alone.
        if (newText.isNotEmpty() && newText.dropLast(1) == fragment.label) {
            fragment.phoneInput?.setSelection(newText.length)
        }
    }
}
