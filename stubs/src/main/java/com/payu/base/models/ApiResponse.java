// Stand-in for the base SDK's ApiResponse (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.util.ArrayList;

/** Answer of an eligibility check. */
public class ApiResponse {
    private Boolean status;
    private String errorMessage = "";
    private String successMessage;
    private ArrayList<PaymentOption> paymentOptionList;

    public ApiResponse() {
    }

    public Boolean getStatus() { return status; }
    public void setStatus(Boolean status) { this.status = status; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public String getSuccessMessage() { return successMessage; }
    public void setSuccessMessage(String successMessage) { this.successMessage = successMessage; }

    public ArrayList<PaymentOption> getPaymentOptionList() { return paymentOptionList; }
    public void setPaymentOptionList(ArrayList<PaymentOption> paymentOptionList) { this.paymentOptionList = paymentOptionList; }
}
