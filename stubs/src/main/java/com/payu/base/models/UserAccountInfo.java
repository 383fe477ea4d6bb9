// Stand-in for the base SDK's UserAccountInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** One of the user's bank accounts (third-party validation): bank, account and bank logo. */
public class UserAccountInfo {
    private String bankName;
    private PayUBeneficiaryDetail accountDetails;
    private String imageUrl;

    public UserAccountInfo() {
    }

    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }

    public PayUBeneficiaryDetail getAccountDetails() { return accountDetails; }
    public void setAccountDetails(PayUBeneficiaryDetail accountDetails) { this.accountDetails = accountDetails; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
}
