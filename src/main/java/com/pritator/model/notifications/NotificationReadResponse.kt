/*
 * Pairs unread-count data with a SettingsModel, each defaulting to a new empty instance.
 */
package com.pritator.model.notifications

import com.pritator.model.SettingsModel

data class NotificationReadResponse(

    var `data`: NotificationReadData = NotificationReadData(),
    var settings: SettingsModel = SettingsModel()

)
