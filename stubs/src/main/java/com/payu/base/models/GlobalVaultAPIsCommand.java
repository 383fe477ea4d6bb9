// Stand-in for the base SDK's GlobalVaultAPIsCommand (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum GlobalVaultAPIsCommand {
    SEND_OTP, VERIFY_OTP, RESEND_OTP
}
