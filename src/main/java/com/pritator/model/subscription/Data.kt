/*
 * Carries the is_subscribe flag, which stays false unless parsed data sets it.
 */
package com.pritator.model.subscription

data class Data(
    var is_subscribe: Boolean = false,
)
