/*
 * Response wrapper holding a single post, with defaults for both fields.
 */
package com.pritator.model.comments

import com.pritator.model.SettingsModel
import com.pritator.model.home_post.PostModel

data class CommentPostModel(
    var data:PostModel= PostModel(),
    var settings: SettingsModel= SettingsModel()
)
