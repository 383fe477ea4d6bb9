// Stand-in for the base SDK's CardsOfferInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** Cards an offer applies to. */
public class CardsOfferInfo implements Serializable {
    private BankOfferInfoCards bankOfferInfoCards;
    private NetworkOfferInfoCards networkOfferInfoCards;

    public CardsOfferInfo() {
    }

    public BankOfferInfoCards getBankOfferInfoCards() { return bankOfferInfoCards; }
    public void setBankOfferInfoCards(BankOfferInfoCards bankOfferInfoCards) { this.bankOfferInfoCards = bankOfferInfoCards; }

    public NetworkOfferInfoCards getNetworkOfferInfoCards() { return networkOfferInfoCards; }
    public void setNetworkOfferInfoCards(NetworkOfferInfoCards networkOfferInfoCards) { this.networkOfferInfoCards = networkOfferInfoCards; }
}
