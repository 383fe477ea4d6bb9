// Stand-in for the base SDK's OnCardBinInfoListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.CardBinInfo;

/** Receives a card bin lookup. Every method has an empty default body: implementers override only what they use. */
public interface OnCardBinInfoListener extends BaseApiListener {
    default void onCardBinInfo(CardBinInfo cardBinInfo) {
    }
}
