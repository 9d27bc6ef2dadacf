/*
 * Reply-posting response: the reply and settings, each defaulting to an empty instance.
 */
package com.pritator.model.comments.addReply

import com.pritator.model.SettingsModel
import com.pritator.model.comments.ReplyModel

data class PostReplyResponse(
        var data: ReplyModel = ReplyModel(),
        var settings: SettingsModel = SettingsModel()
)
