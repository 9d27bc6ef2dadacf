/*
 * Wraps the walkthrough page list, which may be null, with the settings block.
 */
package com.pritator.model.walkthrough

import com.pritator.model.SettingsModel

data class WalkthroughResponse(
var data: List<WalkThroughData>? = listOf(),
var settings: SettingsModel = SettingsModel()
)
