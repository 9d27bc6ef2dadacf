/*
 * Holds one page of a paged post list parsed by Gson. data carries that page's PostModel items,
 * and the other fields carry page numbers, counts and page links.
 */
package com.pritator.model.home_post

import com.google.gson.annotations.SerializedName

data class Posts @JvmOverloads constructor(
    @SerializedName("current_page")
    var  current_page: Int=0){
    @SerializedName("data")
    var data:List<PostModel> = emptyList()
    var from:Int=0
    var first_page_url:String=""
    @SerializedName("last_page")
    var last_page:Int=0
    var last_page_url:String=""
    var next_page_url:String=""
    var path:String=""
    var per_page:Int=0
    var prev_page_url:Any=Any()
    var to:Int=0
    var total:Int=0
}
