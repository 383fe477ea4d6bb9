// Stand-in for the base SDK's ValidateOfferInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Answer of an offer validation. */
public class ValidateOfferInfo {
    private Boolean valid;

    public ValidateOfferInfo() {
    }

    public Boolean isValid() { return valid; }
    public void setValid(Boolean valid) { this.valid = valid; }
}
