/*
 * Pairs the six integer notification flags with settings, which default to a new SettingsModel.
 */
package com.pritator.model.notification_data

import com.pritator.model.SettingsModel

data class NotificationData(
    val data: Data,
    var settings: SettingsModel = SettingsModel()
)
