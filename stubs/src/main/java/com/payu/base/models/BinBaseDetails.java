// Stand-in for the base SDK's BinBaseDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** Bin lookup answer with its fees and offer. */
public class BinBaseDetails {
    private CardBinInfo cardBinInfo;
    private FeeCombinations feeCombinations;
    private FeeCombinations feeCombinationsSi;
    private SelectedOfferInfo selectedOfferInfo;

    public BinBaseDetails() {
    }

    public CardBinInfo getCardBinInfo() { return cardBinInfo; }
    public void setCardBinInfo(CardBinInfo cardBinInfo) { this.cardBinInfo = cardBinInfo; }

    public FeeCombinations getFeeCombinations() { return feeCombinations; }
    public void setFeeCombinations(FeeCombinations feeCombinations) { this.feeCombinations = feeCombinations; }

    public FeeCombinations getFeeCombinationsSi() { return feeCombinationsSi; }
    public void setFeeCombinationsSi(FeeCombinations feeCombinationsSi) { this.feeCombinationsSi = feeCombinationsSi; }

    public SelectedOfferInfo getSelectedOfferInfo() { return selectedOfferInfo; }
    public void setSelectedOfferInfo(SelectedOfferInfo selectedOfferInfo) { this.selectedOfferInfo = selectedOfferInfo; }
}
