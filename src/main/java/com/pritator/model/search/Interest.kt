/*
 * Interest with id, title and a Pivot holding interest_id and user_id.
 */
package com.pritator.model.search

data class Interest(
    var id: Int = 0,
    var pivot: Pivot = Pivot(),
    var title: String = ""
)
