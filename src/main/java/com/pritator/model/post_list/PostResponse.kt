/*
 * Pairs a PostData page with a mutable SettingsModel, defaulting to SettingsModel().
 */
package com.pritator.model.post_list

import com.pritator.model.SettingsModel

data class PostResponse(
    val data: PostData,
    var settings:SettingsModel=SettingsModel()
)
