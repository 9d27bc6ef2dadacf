/*
 * Pairs a page of celeb data with settings; both default to fresh instances.
 */
package com.pritator.model.celebs

import com.pritator.model.SettingsModel

data class CelebsModel(
    var `data`: CelebsData = CelebsData(),
    var settings: SettingsModel = SettingsModel()

)
