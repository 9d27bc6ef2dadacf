/*
 * Wraps the user data with settings; without SerializedName, Gson reads the keys data and
 * settings.
 */
package com.pritator.model.login

import com.pritator.model.SettingsModel

data class LoginResponse(
    var data : LoginData=LoginData(),
    var settings : SettingsModel=SettingsModel()
)
