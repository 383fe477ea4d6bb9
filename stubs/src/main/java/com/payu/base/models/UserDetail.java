// Stand-in for the base SDK's UserDetail (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** The user an offer is for. */
public class UserDetail implements Serializable {
    private String phoneNo;

    public UserDetail() {
    }

    public String getPhoneNo() { return phoneNo; }
    public void setPhoneNo(String phoneNo) { this.phoneNo = phoneNo; }
}
