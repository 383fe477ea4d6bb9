/*
 * Holds a tooltip's title and description, plus an optional image id.
 */
package com.payu.ui.model.models

data class ToolTipModel(
    var title: String,
    var description: String,
    var imageId: Int?,
)
