// Stand-in for the base SDK's SetMPinResponse (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Answer of a set-mpin request. */
public class SetMPinResponse {
    private OlwAPIResponse olwAPIResponse;

    public SetMPinResponse() {
    }

    public OlwAPIResponse getOlwAPIResponse() { return olwAPIResponse; }
    public void setOlwAPIResponse(OlwAPIResponse olwAPIResponse) { this.olwAPIResponse = olwAPIResponse; }
}
