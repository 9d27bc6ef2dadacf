/*
 * Holds one page of Posts plus paging data: page numbers, item range, page size, total and page
 * URLs.
 */
package com.pritator.model.post_list

data class PostData(
    val current_page: Int,
    val `data`: List<Posts>,
    val first_page_url: String,
    val from: Int,
    val last_page: Int,
    val last_page_url: String,
    val next_page_url: Any,
    val path: String,
    val per_page: Int,
    val prev_page_url: Any,
    val to: Int,
    val total: Int
)
