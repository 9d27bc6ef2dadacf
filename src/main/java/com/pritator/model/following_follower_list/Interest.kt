/*
 * Represents one interest of a user by its id and title.
 */
package com.pritator.model.following_follower_list

data class Interest(val id: Int, val title: String)
