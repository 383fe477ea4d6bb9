/*
 * Mutable tooltip title and description with an optional image id that may be null.
 */
package com.payu.ui.model.models

data class ToolTipModel(var title: String, var description: String, var imageId: Int?)
