/*
 * Holds one page of following or follower users with paging counts.
 */
package com.pritator.model.following_follower_list

data class Data(
    val current_page: Int,
    val following_list: List<Following>,
    val follower_list: List<Follower>,
    val last_page: Int,
    val total: Int
)
