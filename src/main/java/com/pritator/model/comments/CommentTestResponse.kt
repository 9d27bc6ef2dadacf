/*
 * Response wrapper holding a page of comments and settings, both defaulted.
 */
package com.pritator.model.comments

import com.pritator.model.SettingsModel

data class CommentTestResponse(
    var data:CommentData=CommentData(),

    var settings: SettingsModel= SettingsModel()

)
