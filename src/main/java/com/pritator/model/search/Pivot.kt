/*
 * Pairs an interest_id with a user_id, both defaulting to zero.
 */
package com.pritator.model.search

data class Pivot(
    var interest_id: Int = 0,
    var user_id: Int = 0
)
