/*
 * Wraps one page of users together with settings; both default to empty instances when absent.
 */
package com.pritator.model.user

import com.pritator.model.SettingsModel

data class UserResponse @JvmOverloads constructor(
    var data: UserData = UserData(),
    var settings: SettingsModel = SettingsModel()
)
