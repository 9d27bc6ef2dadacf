/*
 * Post report body with post_id, reason and type, where copy keeps only post_id and resets the
 * rest.
 */
package com.pritator.model.report

import com.google.gson.annotations.SerializedName

data class ReportPostReqModel(
    @SerializedName("post_id")
    var post_id: Int = 0,
) {
    @SerializedName("reason")
    var reason: String = ""

    @SerializedName("type")
    var type: String = ""
}
