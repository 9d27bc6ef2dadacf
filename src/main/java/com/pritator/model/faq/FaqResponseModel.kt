/*
 * Wraps a list of FAQ entries with a settings model, both defaulting when omitted.
 */
package com.pritator.model.faq

import com.pritator.model.SettingsModel

data class FaqResponseModel(var data: List<FaqData> = emptyList(), var settings: SettingsModel = SettingsModel())
