/*
 * Pairs the empty update Data with settings, which default to a new SettingsModel.
 */
package com.pritator.model.notification_update

import com.pritator.model.SettingsModel

data class UpdatedNotification(
        val data: Data,
        var settings: SettingsModel = SettingsModel()
){}
