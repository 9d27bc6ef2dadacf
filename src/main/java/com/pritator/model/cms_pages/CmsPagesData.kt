/*
 * Response wrapper pairing one content page with settings, which default when constructed.
 */
package com.pritator.model.cms_pages

import com.pritator.model.SettingsModel

data class CmsPagesData(
    val data: Data,
    var settings: SettingsModel= SettingsModel()
)
