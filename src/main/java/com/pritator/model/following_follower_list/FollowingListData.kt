/*
 * Wraps one page of follow data with a settings model that defaults.
 */
package com.pritator.model.following_follower_list

import com.pritator.model.SettingsModel

data class FollowingListData(val data: Data, var settings: SettingsModel = SettingsModel())
