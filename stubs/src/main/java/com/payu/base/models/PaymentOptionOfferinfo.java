// Stand-in for the base SDK's PaymentOptionOfferinfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** A payment option (bank, app, network code) an offer applies to. */
public class PaymentOptionOfferinfo implements Serializable {
    private String paymentCode;
    private String emiBankCode;

    public PaymentOptionOfferinfo() {
    }

    public String getPaymentCode() { return paymentCode; }
    public void setPaymentCode(String paymentCode) { this.paymentCode = paymentCode; }

    public String getEmiBankCode() { return emiBankCode; }
    public void setEmiBankCode(String emiBankCode) { this.emiBankCode = emiBankCode; }
}
