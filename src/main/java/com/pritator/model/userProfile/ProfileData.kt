/*
 * Holds a user's profile as Gson maps it from JSON and lets it pass between Android components as
 * a Parcelable. Only id sits in the primary constructor, so equality, hashing and copy compare and
 * carry id alone, and every body field is set after construction.
 */
package com.pritator.model.userProfile

import android.os.Parcel
import android.os.Parcelable
import com.pritator.model.interest_list.InterestData
import com.google.gson.annotations.SerializedName

data class ProfileData(


    @SerializedName("id")
    var id: Int = 0

) : Parcelable {
    @SerializedName("description")
    var description: String = ""

    @SerializedName("avatar")
    var avatar: String = ""

    @SerializedName("dial_code")
    var dial_code: String = ""

    @SerializedName("email")
    var email: String = ""

    @SerializedName("interests")
    var interests: List<InterestData> = listOf()

    @SerializedName("mobile")
    var mobile: String = ""

    @SerializedName("name")
    var name: String = ""


    @SerializedName("status")
    var status: String = ""

    @SerializedName("thumb_avatar")
    var thumb_avatar: String = ""

    @SerializedName("user_type")
    var user_type: String = ""

    @SerializedName("is_profile_completed")
    var is_profile_completed: Boolean = false

    @SerializedName("is_subscribe")
    var is_subscribe: Boolean = false

    @SerializedName("is_forgot_password")
    var is_forgot_password: Boolean = false

    @SerializedName("followers_count")
    var followers_count: Int = 0

    @SerializedName("following_count")
    var following_count: Int = 0

    @SerializedName("post_count")
    var post_count: Int = 0

    @SerializedName("unread_notification_count")
    var unread_notification_count: Int= 0

    @SerializedName("is_following")
    var is_following: Boolean=false
    /**
     * Reads exactly one int, matching writeToParcel's single writeInt; every other field comes
     * back at its default, so name is empty and followers_count is 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt()
    ) {
    }

    // Only the id is carried through the parcel.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
    }

    override fun describeContents(): Int {
        // Zero, since nothing written to the parcel is a file descriptor.
        return 0
    }

    /**
     * Android looks up this static CREATOR to rebuild ProfileData; createFromParcel hands the
     * parcel to the secondary constructor.
     */
    companion object CREATOR : Parcelable.Creator<ProfileData> {
        override fun createFromParcel(parcel: Parcel): ProfileData {
            return ProfileData(parcel)
        }

        override fun newArray(size: Int): Array<ProfileData?> {
            return arrayOfNulls(size)
        }
    }


}
