/*
 * Pairs profile data with settings; both default to fresh empty instances.
 */
package com.pritator.model.userProfile

import com.pritator.model.SettingsModel

data class ProfileModel(


    var data: ProfileData = ProfileData(),

    var settings: SettingsModel = SettingsModel()
)
