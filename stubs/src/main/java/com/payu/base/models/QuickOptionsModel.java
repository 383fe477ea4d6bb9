// Stand-in for the base SDK's QuickOptionsModel (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.util.ArrayList;

/** Quick-pay answer: the quick and recommended payment modes, or an error. */
public class QuickOptionsModel {
    private ArrayList<PaymentMode> quickOptionsList;
    private ArrayList<PaymentMode> recommendedOptionsList;
    private ErrorResponse errorResponse;

    public QuickOptionsModel() {
    }

    public ArrayList<PaymentMode> getQuickOptionsList() { return quickOptionsList; }
    public void setQuickOptionsList(ArrayList<PaymentMode> quickOptionsList) { this.quickOptionsList = quickOptionsList; }

    public ArrayList<PaymentMode> getRecommendedOptionsList() { return recommendedOptionsList; }
    public void setRecommendedOptionsList(ArrayList<PaymentMode> recommendedOptionsList) { this.recommendedOptionsList = recommendedOptionsList; }

    public ErrorResponse getErrorResponse() { return errorResponse; }
    public void setErrorResponse(ErrorResponse errorResponse) { this.errorResponse = errorResponse; }
}
