/*
 * Registration reply holding only a settings object, defaulting to a fresh SettingsModel.
 */
package com.pritator.model.register

import com.pritator.model.SettingsModel

data class RegisterResponse(
    var settings: SettingsModel = SettingsModel()
)
