// Stand-in for the base SDK's AdditionalCharge (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Additional charge amounts as text. */
public class AdditionalCharge {
    private String convenienceFee;
    private String gst;

    public AdditionalCharge() {
    }

    public String getConvenienceFee() { return convenienceFee; }
    public void setConvenienceFee(String convenienceFee) { this.convenienceFee = convenienceFee; }

    public String getGst() { return gst; }
    public void setGst(String gst) { this.gst = gst; }
}
