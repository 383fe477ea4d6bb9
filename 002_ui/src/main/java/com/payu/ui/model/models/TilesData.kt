/*
 * Immutable tile content whose title, sub text and image URL may each be null.
 */
package com.payu.ui.model.models

data class TilesData(val title: String?, val subText: String?, val imageUrl: String?)
