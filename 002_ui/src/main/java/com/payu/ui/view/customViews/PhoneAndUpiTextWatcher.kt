/*
 * After each edit, enables or disables the verify button by the field's input type and text, then
 * copies the text into phoneNumber or upiId.
 */
package com.payu.ui.view.customViews

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import com.payu.ui.model.utils.ViewUtils

class PhoneAndUpiTextWatcher(private val phoneView: PhoneUpiSheetView) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            /*Do nothing*/
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            /*Do nothing*/
        }

        override fun afterTextChanged(editable: Editable?) {
            val edPhoneAndUPI = phoneView.etPhoneAndUPI

            when {

                // && binds before ||: disable when a numeric field holds under 10 characters, e.g.
                // 98765, or an email-text field fails upiPattern; other input types always enable.
                edPhoneAndUPI.inputType == InputType.TYPE_CLASS_NUMBER
                        && editable.toString().length < 10 ||
                        (edPhoneAndUPI.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) &&
                        !phoneView.upiPattern.matcher(edPhoneAndUPI.text.toString())
                            .matches() -> {
                    ViewUtils.disableView(phoneView.tvVerifyBtn)
                }

                else -> {
                    ViewUtils.enableView(phoneView.tvVerifyBtn)
                }
            }

            // isVerified picks the target: true stores the text as phoneNumber, false as upiId;
            // the other field keeps its old value.
            if (phoneView.isVerified) {
                phoneView.phoneNumber = edPhoneAndUPI.text.toString()
            } else {
                phoneView.upiId = edPhoneAndUPI.text.toString()
            }
        }
    }
