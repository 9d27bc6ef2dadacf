/*
 * Home feed payload pairing the advertisements page with the posts, each defaulting to a new
 * instance.
 */
package com.pritator.model.home_post

data class HomeFeedData(
    var advertisements: Advertisements = Advertisements(),
    var posts: Posts = Posts()
)
