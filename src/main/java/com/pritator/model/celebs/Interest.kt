/*
 * An interest with an id and title, listed inside celeb entries.
 */
package com.pritator.model.celebs

data class Interest(
    var id: Int = 0,
    var title: String = ""
)
