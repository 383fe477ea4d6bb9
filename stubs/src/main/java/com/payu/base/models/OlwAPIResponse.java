// Stand-in for the base SDK's OlwAPIResponse (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Open-loop wallet answer; responseCode "00" is success. */
public class OlwAPIResponse {
    private String responseCode;
    private String responseMessage;
    private String token;

    public OlwAPIResponse() {
    }

    public String getResponseCode() { return responseCode; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }

    public String getResponseMessage() { return responseMessage; }
    public void setResponseMessage(String responseMessage) { this.responseMessage = responseMessage; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
