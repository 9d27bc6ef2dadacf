/*
 * Wraps one SettingsModel; lacking SerializedName, Gson reads it from the JSON key settings.
 */
package com.pritator.model.SuccesModel

import com.pritator.model.SettingsModel

data class SuccessModel(

    var settings: SettingsModel = SettingsModel()
)
