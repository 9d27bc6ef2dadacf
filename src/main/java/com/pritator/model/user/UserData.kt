/*
 * One page of users with paging counters; the property names are used directly as JSON keys.
 */
package com.pritator.model.user

data class UserData @JvmOverloads constructor(
    var current_page: Int = 0,
    var last_page: Int = 0,
    var total: Int = 0,
    var users: List<UserModel> = listOf()
)
