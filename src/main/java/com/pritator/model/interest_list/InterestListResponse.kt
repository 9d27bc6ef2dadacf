/*
 * Response holding interest entries plus settings, which default to SettingsModel().
 */
package com.pritator.model.interest_list

import com.pritator.model.SettingsModel

data class InterestListResponse(
    val data: List<InterestData>,
    var settings: SettingsModel = SettingsModel()
)
