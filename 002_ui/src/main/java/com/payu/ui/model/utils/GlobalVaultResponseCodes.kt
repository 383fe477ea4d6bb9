/*
 * Names integer response codes for sending, verifying and resending an OTP, including failure,
 * attempt-limit and expiry cases.
 */
package com.payu.ui.model.utils

object GlobalVaultResponseCodes {

     const val GV_SEND_OTP_SUCCESS = 10
     const val GV_VERIFY_OTP_SUCCESS = 11
     const val GV_VERIFY_OTP_INCORRECT = 106
     const val GV_VERIFY_OTP_ATTEMPT_EXCEED = 107
     const val GV_RESEND_OTP_ATTEMPT_EXCEED = 103
     const val GV_UUID_EXPIRED_VERIFICATION = 112
     const val GV_UUID_EXPIRED_RESEND = 108
}
