/*
 * Snackbar text, empty by default, with an optional icon that defaults to null.
 */
package com.payu.ui.model.models

class SnackBarModel(var message: String? = "", var icon: Int? = null)
