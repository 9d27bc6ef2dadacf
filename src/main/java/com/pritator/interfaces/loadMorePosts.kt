package com.pritator.interfaces

/**
 * Paging of the home feed, asked for by VideoPlayerRecyclerView as the list scrolls.
 */
interface loadMorePosts {
    /**
     * The list has come to rest at its end.
     */
    fun onLoadMorePosts()

    /**
     * The list has scrolled down.
     */
    fun loadMoreData()
}
