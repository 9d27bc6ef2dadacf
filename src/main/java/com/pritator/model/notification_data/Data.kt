/*
 * Six integer push-notification flags with matching names, in the same order as the string fields
 * of NotificationRequestModel.
 */
package com.pritator.model.notification_data

/**
 * Every flag is an Int and has no default, so all six must be given.
 */
data class Data(
    val new_post_following_celebrity_push_enable: Int,
    val push_enable: Int,
    val reply_comment_push_enable: Int,
    val like_push_enable: Int,
    val comment_push_enable: Int,
    val all_post_comment_push_enable: Int

)
