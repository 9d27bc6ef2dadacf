/*
 * Pairs a page of notifications with a SettingsModel, each defaulting to an empty instance.
 */
package com.pritator.model.notifications

import com.pritator.model.SettingsModel

data class NotificationResponse(

    var `data`: NotificationData = NotificationData(),
    var settings: SettingsModel = SettingsModel()

)
