/*
 * Pairs the subscription Data with a SettingsModel, both defaulting to new instances.
 */
package com.pritator.model.subscription

import com.pritator.model.SettingsModel

data class SubscriptionResponse(
    var data: Data = Data(),
    var settings: SettingsModel = SettingsModel(),
)
