/*
 * Data class holding one mutable, non-null message string, with generated equality and copy.
 */
package com.payu.ui.model.models

data class BottomSheetLoaderData(
    var message:String
)
