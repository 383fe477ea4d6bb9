// Stand-in for the base SDK's AdsPayuIdDetailsModel (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Ties an advertisement request to a payment id. */
public class AdsPayuIdDetailsModel {
    private String requestId;
    private String payUId;
    private String source;

    public AdsPayuIdDetailsModel() {
    }

    public AdsPayuIdDetailsModel(String requestId, String payUId, String source) {
        this.requestId = requestId;
        this.payUId = payUId;
        this.source = source;
    }

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }

    public String getPayUId() { return payUId; }
    public void setPayUId(String payUId) { this.payUId = payUId; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
}
