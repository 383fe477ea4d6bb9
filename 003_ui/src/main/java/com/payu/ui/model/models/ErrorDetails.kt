/*
 * Holds an error message, empty by default, and an optional numeric code.
 */
package com.payu.ui.model.models

class ErrorDetails(var message: String = "", var code: Int? = null)
