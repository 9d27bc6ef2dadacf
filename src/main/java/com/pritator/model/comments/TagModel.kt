/*
 * Describes a user mention inside comment text, with the tagged user and a start and end position,
 * and can be written to and rebuilt from a Parcel. Equality uses taggedUserId alone.
 */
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

    // The order of these writes must match the reads in createFromParcel exactly.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(taggedUserId)
        parcel.writeString(type)
        parcel.writeString(taggedUserName)
        parcel.writeInt(startPos)
        parcel.writeInt(endPosition)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Named CREATOR so Android finds it as the static creator when rebuilding instances;
    // readString()!! throws if a string reads back as null.
    companion object CREATOR : Parcelable.Creator<TagModel> {
        override fun createFromParcel(parcel: Parcel): TagModel {
            return TagModel(parcel.readString()!!).apply {
                type = parcel.readString()!!
                taggedUserName = parcel.readString()!!
                startPos = parcel.readInt()
                endPosition = parcel.readInt()
            }
        }

        override fun newArray(size: Int): Array<TagModel?> {
            return arrayOfNulls(size)
        }
    }

}
