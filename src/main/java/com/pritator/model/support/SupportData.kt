/*
 * Holds a support email and phone, each empty until filled in.
 */
package com.pritator.model.support

data class SupportData(
    var email: String = "",
    var phone: String = "",
)
