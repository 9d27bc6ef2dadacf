/*
 * One page of celeb entries plus current page, last page and total.
 */
package com.pritator.model.celebs

data class CelebsData(
    var celeb_list: List<CelebList> = listOf(),
    var current_page: Int = 0,
    var last_page: Int = 0,
    var total: Int = 0
)
