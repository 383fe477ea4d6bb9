/*
 * Pairs an optional message text with an optional integer icon value.
 */
package com.payu.ui.model.models

class MessageIconModel(var message: String?, var icon: Int?)
