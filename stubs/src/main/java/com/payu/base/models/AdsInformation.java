// Stand-in for the base SDK's AdsInformation (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** An advertisement to show. */
public class AdsInformation {
    private String imageUrl;
    private String requestId;
    private String source;

    public AdsInformation() {
    }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
}
