/*
 * One page of comments plus the paging metadata around it, read by Gson from JSON.
 */
package com.pritator.model.comments

import com.google.gson.annotations.SerializedName

data class CommentData(
    @SerializedName("current_page")
    var current_page:Int=0,
) {
    @SerializedName("last_page")
    var last_page:Int=0

    /**
     * Body properties like this one are left out of the data-class equals and copy, which cover
     * only current_page.
     */
    var from:Int=0
    var per_page:Int=0
    var to:Int=0
    @SerializedName("total")
    var total:Int=0
    /**
     * The JSON "data" array fills comments; it stays an empty list if the key is absent.
     */
    @SerializedName("data")
    var comments:List<CommentsModel> = emptyList()

    var first_page_url:String=""
    var last_page_url:String=""
    /**
     * Typed Any so Gson will take any JSON value here, including null.
     */
    var next_page_url:Any=Any()
    var path:String=""
    var prev_page_url:Any=Any()
}
