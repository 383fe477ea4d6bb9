package com.payu.ui.viewmodel

import android.app.Application

/**
 * View model of the launch step, before the checkout screen has its options. ViewModelFactory
 * builds it with the application only.
 */
class LaunchViewModel(application: Application) : BaseViewModel(application)
