/*
 * User report body with member_id and reason, where equals compares only member_id.
 */
package com.pritator.model.report

import com.google.gson.annotations.SerializedName

data class ReportUserReqModel(
    @SerializedName("member_id")
    var member_id: Int = 0,
) {
    @SerializedName("reason")
    var reason: String = ""
}
