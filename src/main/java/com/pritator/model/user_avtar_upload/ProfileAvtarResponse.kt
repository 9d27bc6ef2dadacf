/*
 * Wraps avatar upload data with settings, both defaulting to empty instances.
 */
package com.pritator.model.user_avtar_upload

import com.pritator.model.SettingsModel

data class ProfileAvtarResponse(
    var data: ProfileAvtarData = ProfileAvtarData(),
    var settings: SettingsModel = SettingsModel()
)
