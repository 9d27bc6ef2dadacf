/*
 * Top-level home feed reply: feed data plus settings, both defaulting to new instances.
 */
package com.pritator.model.home_post

import com.pritator.model.SettingsModel

data class HomePostResponse(
    var data: HomeFeedData = HomeFeedData(),
    var settings: SettingsModel = SettingsModel()
)
