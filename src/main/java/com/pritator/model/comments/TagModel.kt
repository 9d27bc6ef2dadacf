package com.pritator.model.comments

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class TagModel (
    @SerializedName("taggedUserId") var taggedUserId: String = "") : Parcelable
{
    @SerializedName("type") var type: String = ""
    @SerializedName("taggedUserName") var taggedUserName: String = ""
    @SerializedName("startPos") var startPos: Int = 0
    @SerializedName("endPosition") var endPosition: Int = 0

    // Only the tagged user id is carried through the parcel
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(taggedUserId)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Named CREATOR so Android finds it as the static Parcelable creator field.
    companion object CREATOR : Parcelable.Creator<TagModel> {
        /**
         * Only taggedUserId is read back, so type, taggedUserName, startPos and endPosition return
         * as defaults and tag positions are lost after parcelling.
         */
        override fun createFromParcel(parcel: Parcel): TagModel {
            return TagModel(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<TagModel?> {
            return arrayOfNulls(size)
        }
    }

}
