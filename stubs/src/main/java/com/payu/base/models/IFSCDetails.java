// Stand-in for the base SDK's IFSCDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Bank branch of an IFSC code. */
public class IFSCDetails {
    private String ifsc;
    private String branch;
    private String city;

    public IFSCDetails() {
    }

    public String getIfsc() { return ifsc; }
    public void setIfsc(String ifsc) { this.ifsc = ifsc; }

    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
}
