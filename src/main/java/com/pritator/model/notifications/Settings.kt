/*
 * Holds a code, a message and a status, each defaulting to zero or empty.
 */
package com.pritator.model.notifications

data class Settings(
    var code: Int = 0,
    var message: String = "",
    var status: Int = 0
)
