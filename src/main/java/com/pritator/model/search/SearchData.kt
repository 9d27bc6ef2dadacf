/*
 * Search payload holding recent_search entries, a Users object and viewType.
 */
package com.pritator.model.search

data class SearchData(
    var recent_search: List<RecentSearchData> = emptyList(),
    var users: Users = Users(),
    var viewType: Int = 0,
)
