/*
 * Forgot-password reply holding the empty data object and settings, which default to a new
 * SettingsModel.
 */
package com.pritator.model.forgot_password

import com.pritator.model.SettingsModel

data class ForgotPasswordResponse(
    val data: Data,
    var settings: SettingsModel = SettingsModel()
)
