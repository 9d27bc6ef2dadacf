/*
 * Response wrapper for a password change: an empty payload plus settings, which default when
 * constructed.
 */
package com.pritator.model.change_password

import com.pritator.model.SettingsModel

data class ChangePasswordResponse(
    val data: Data,
    var settings: SettingsModel= SettingsModel()
)
