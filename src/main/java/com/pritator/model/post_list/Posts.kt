/*
 * Holds one post's file name, type and image, thumbnail and video-preview URLs, and can be
 * parcelled. Every constructor property has a default, so a missing key stays 0 or empty.
 */
package com.pritator.model.post_list

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

/**
 * The constructor properties make up equals, hashCode and the parcel.
 */
@Parcelize
data class Posts(
    @SerializedName("id")
    var id: Int=0,
    @SerializedName("file_name")
    var file_name: String="",
    @SerializedName("img_url")
    var img_url: String="",
    @SerializedName("post_type")
    var post_type: String="",
    @SerializedName("thumb_img_url")
    var thumb_img_url: String="",
    @SerializedName("video_prev_img_url")
    var video_prev_img_url: String=""
): Parcelable {
   /**
    * Left out of the parcel, so a copy read back from a parcel starts at 0.
    */
   @IgnoredOnParcel
    var viewType: Int = 0
}
