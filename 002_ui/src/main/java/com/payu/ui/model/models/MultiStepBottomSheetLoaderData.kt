/*
 * Data class holding two mutable step descriptions and one warning description string.
 */
package com.payu.ui.model.models

data class MultiStepBottomSheetLoaderData(
    var step1Description:String,
    var step2Description:String,
    var warningDescription:String
)
