/*
 * Response pairing like data with settings, both defaulting to freshly constructed instances.
 */
package com.pritator.model.like_unlike

import com.pritator.model.SettingsModel

data class LikeUnlikeResponse(
    var data: LikeUnlikeData = LikeUnlikeData(),
    var settings: SettingsModel = SettingsModel()
)
