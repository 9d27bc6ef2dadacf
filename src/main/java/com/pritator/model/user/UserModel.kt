/*
 * A user parsed by Gson that also serves as a mention suggestion through MentionableCustom and can
 * be passed through a Parcel. Every mention text and the suggestion id come from name via
 * getTaggedString, while getMentionId and getMentionType expose id and user_type. Parceling
 * carries id alone: writeToParcel writes it and the Creator reads it back into a new instance
 * whose other fields keep their defaults.
 */
package com.pritator.model.user

import android.os.Parcel
import android.os.Parcelable

import com.pritator.util.MentionableCustom
import com.google.gson.annotations.SerializedName
import com.linkedin.android.spyglass.mentions.Mentionable

data class UserModel @JvmOverloads constructor (
    @SerializedName("id")
    var id : Int = 0
) : MentionableCustom, Parcelable {

    @SerializedName("name")
    var name : String = ""

    @SerializedName("avatar_url")
    var avatar_url : String = ""

    @SerializedName("thumb_avatar_url")
    var thumb_avatar_url : String = ""

    @SerializedName("user_type")
    var user_type :  String = ""


    /**
     * The id is the hash of name, so two users with equal names get the same suggestion id.
     */
    override fun getSuggestibleId(): Int {
        return getTaggedString().hashCode()
    }

    override fun getSuggestiblePrimaryText(): String {
        return getTaggedString()
    }

    override fun getDeleteStyle(): Mentionable.MentionDeleteStyle {
        return Mentionable.MentionDeleteStyle.FULL_DELETE
    }

    override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode): String {
        return when(mode) {
            Mentionable.MentionDisplayMode.FULL -> getTaggedString()
            Mentionable.MentionDisplayMode.PARTIAL -> {
                // First word of the name, only when the name has more than one word
                val words = getTaggedString().split(" ".toRegex(), 0).take(getTaggedString().split(" ".toRegex(), 0).indexOfLast { it.isNotEmpty() }+1).toTypedArray()
                if (words.size > 1) words[0]
                else ""
            }
            else -> ""
        }
    }


    override fun getMentionId(): String? {
        return id.toString()
    }

    override fun getMentionType(): String? {
        return user_type
    }

    override fun getMentionUserName(): String? {
        return getTaggedString()
    }

    private fun getTaggedString(): String {
        return name
    }

    override fun describeContents(): Int {
       return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
       parcel.writeInt(id)
    }

    class Creator : Parcelable.Creator<UserModel> {
        override fun createFromParcel(parcel: Parcel): UserModel {
            // This reads the single int that writeToParcel wrote, so the two methods must keep the
            // same fields in the same order.
            return UserModel(parcel.readInt())
        }

        override fun newArray(size: Int): Array<UserModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserModel> = Creator()
    }

}
