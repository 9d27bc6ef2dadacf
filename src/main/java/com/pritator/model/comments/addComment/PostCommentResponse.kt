/*
 * Response carrying the posted comment plus settings, each defaulting to an empty instance.
 */
package com.pritator.model.comments.addComment

import com.pritator.model.SettingsModel
import com.pritator.model.comments.CommentsModel

data class PostCommentResponse(
        var data: CommentsModel = CommentsModel(),
        var settings: SettingsModel = SettingsModel()
)
