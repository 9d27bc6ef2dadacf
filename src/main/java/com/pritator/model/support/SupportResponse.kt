/*
 * Wraps SupportData together with a SettingsModel, each created fresh by default.
 */
package com.pritator.model.support

import com.pritator.model.SettingsModel

data class SupportResponse(
    var data: SupportData = SupportData(),
    var settings: SettingsModel = SettingsModel()
)
