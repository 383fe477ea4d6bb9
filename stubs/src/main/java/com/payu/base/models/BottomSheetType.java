// Stand-in for the base SDK's BottomSheetType (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum BottomSheetType {
    L1_BOTTOM_SHEET, L2_TOP_BANKS, CARD_CVV, PHONE_UPI
}
