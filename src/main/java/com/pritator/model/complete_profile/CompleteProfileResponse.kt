/*
 * Profile-completion response: a required data payload plus settings defaulting to empty.
 */
package com.pritator.model.complete_profile

import com.pritator.model.SettingsModel

data class CompleteProfileResponse(val data: Data,
                                   var settings: SettingsModel = SettingsModel())
