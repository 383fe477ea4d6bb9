// Stand-in for the base SDK's BaseConfig (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The merchant's checkout settings (colours, logo, order lines, notes...). */
public class BaseConfig {
    private String primaryColor;
    private String primaryColorDark;
    private String primaryColorAccent;
    private String baseTextColor;
    private String merchantName;
    private Integer merchantLogo;
    private String merchantLogoUrl;
    private Boolean showMerchantLogo;
    private boolean showExitConfirmationOnCheckoutScreen;
    private Boolean enableREOptions;
    private Boolean enableSavedCard;
    private Boolean qrScan;
    private Boolean protectedScreen;
    private ArrayList<HashMap<String, String>> enforcePaymentList;
    private ArrayList<OrderDetails> cartDetails;
    private ArrayList<PayUOfferDetails> offerDetails;
    private ArrayList<HashMap<String, String>> paymentModesOrder;
    private ArrayList<CustomNote> customNoteDetails;

    public BaseConfig() {
    }

    public String getPrimaryColor() { return primaryColor; }
    public void setPrimaryColor(String primaryColor) { this.primaryColor = primaryColor; }

    public String getPrimaryColorDark() { return primaryColorDark; }
    public void setPrimaryColorDark(String primaryColorDark) { this.primaryColorDark = primaryColorDark; }

    public String getPrimaryColorAccent() { return primaryColorAccent; }
    public void setPrimaryColorAccent(String primaryColorAccent) { this.primaryColorAccent = primaryColorAccent; }

    public String getBaseTextColor() { return baseTextColor; }
    public void setBaseTextColor(String baseTextColor) { this.baseTextColor = baseTextColor; }

    public String getMerchantName() { return merchantName; }
    public void setMerchantName(String merchantName) { this.merchantName = merchantName; }

    public Integer getMerchantLogo() { return merchantLogo; }
    public void setMerchantLogo(Integer merchantLogo) { this.merchantLogo = merchantLogo; }

    public String getMerchantLogoUrl() { return merchantLogoUrl; }
    public void setMerchantLogoUrl(String merchantLogoUrl) { this.merchantLogoUrl = merchantLogoUrl; }

    public Boolean getShowMerchantLogo() { return showMerchantLogo; }
    public void setShowMerchantLogo(Boolean showMerchantLogo) { this.showMerchantLogo = showMerchantLogo; }

    public boolean getShowExitConfirmationOnCheckoutScreen() { return showExitConfirmationOnCheckoutScreen; }
    public void setShowExitConfirmationOnCheckoutScreen(boolean showExitConfirmationOnCheckoutScreen) { this.showExitConfirmationOnCheckoutScreen = showExitConfirmationOnCheckoutScreen; }

    public Boolean getEnableREOptions() { return enableREOptions; }
    public void setEnableREOptions(Boolean enableREOptions) { this.enableREOptions = enableREOptions; }

    public Boolean getEnableSavedCard() { return enableSavedCard; }
    public void setEnableSavedCard(Boolean enableSavedCard) { this.enableSavedCard = enableSavedCard; }

    public Boolean isQrScan() { return qrScan; }
    public void setQrScan(Boolean qrScan) { this.qrScan = qrScan; }

    public Boolean isProtectedScreen() { return protectedScreen; }
    public void setProtectedScreen(Boolean protectedScreen) { this.protectedScreen = protectedScreen; }

    public ArrayList<HashMap<String, String>> getEnforcePaymentList() { return enforcePaymentList; }
    public void setEnforcePaymentList(ArrayList<HashMap<String, String>> enforcePaymentList) { this.enforcePaymentList = enforcePaymentList; }

    public ArrayList<OrderDetails> getCartDetails() { return cartDetails; }
    public void setCartDetails(ArrayList<OrderDetails> cartDetails) { this.cartDetails = cartDetails; }

    public ArrayList<PayUOfferDetails> getOfferDetails() { return offerDetails; }
    public void setOfferDetails(ArrayList<PayUOfferDetails> offerDetails) { this.offerDetails = offerDetails; }

    public ArrayList<HashMap<String, String>> getPaymentModesOrder() { return paymentModesOrder; }
    public void setPaymentModesOrder(ArrayList<HashMap<String, String>> paymentModesOrder) { this.paymentModesOrder = paymentModesOrder; }

    public ArrayList<CustomNote> getCustomNoteDetails() { return customNoteDetails; }
    public void setCustomNoteDetails(ArrayList<CustomNote> customNoteDetails) { this.customNoteDetails = customNoteDetails; }

    /** Whether screens of this checkout are protected from screenshots (FLAG_SECURE). */
    public boolean isProtectedScreen(Context context) {
        return Boolean.TRUE.equals(protectedScreen);
    }
}
