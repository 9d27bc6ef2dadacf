/*
 * Top-level reply pairing one page of tag users with a settings model.
 */
package com.pritator.model.taglist

import com.pritator.model.SettingsModel

data class TagListResponse(

    var data: TagData = TagData(),
    var settings: SettingsModel = SettingsModel()
)
