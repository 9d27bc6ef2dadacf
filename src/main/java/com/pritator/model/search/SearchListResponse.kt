/*
 * Search list reply wrapping SearchData under data plus a SettingsModel.
 */
package com.pritator.model.search

import com.pritator.model.SettingsModel

data class SearchListResponse(
    var data: SearchData = SearchData(),
    var settings: SettingsModel = SettingsModel()
)
