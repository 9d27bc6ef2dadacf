/*
 * Describes a user who can be tagged, read by Gson and passed on as a Parcelable. The text
 * callbacks for suggesting and showing a mention all read name through taggedString. The mention
 * id comes from the numeric id, and the mention type comes from user_type.
 */
package com.pritator.model.taglist

import android.os.Parcelable

import com.pritator.util.MentionableCustom
import com.google.gson.annotations.SerializedName
import com.linkedin.android.spyglass.mentions.Mentionable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TagUserData(

    @SerializedName("id")
    var id: Int = 0
) : MentionableCustom, Parcelable {

    @SerializedName("avatar")
    var avatar: String = ""
    @SerializedName("avatar_url")
    var avatar_url: String = ""
    @SerializedName("name")
    var name: String = ""
    @SerializedName("thumb_avatar_url")
    var thumb_avatar_url: String = ""
    @SerializedName("user_type")
    var user_type: String = ""

    /**
     * Comes from the name, not from id, so two users who are both named "Ann" get the same
     * suggestible id.
     */
    override fun getSuggestibleId(): Int {
        return taggedString.hashCode()
    }

    override fun getSuggestiblePrimaryText(): String {
        return taggedString
    }

    /**
     * FULL_DELETE makes one backspace remove the whole mention rather than a single character.
     */
    override fun getDeleteStyle(): Mentionable.MentionDeleteStyle {
        return Mentionable.MentionDeleteStyle.FULL_DELETE
    }

    override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode): String {
        when (mode) {
            Mentionable.MentionDisplayMode.FULL -> return taggedString
            Mentionable.MentionDisplayMode.PARTIAL -> run {
                // first word, only when the name has more than one word
                var firstName = ""
                // Limit 0 keeps every piece, and the empty pieces left by a trailing space are
                // dropped before counting.
                val words =
                    taggedString.split(" ".toRegex(), limit = 0).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // For example, "Ann Lee" gives "Ann", while the one-word name "Ann" gives "".
                if (words.size > 1) firstName = words[0]
                return firstName
            }
            Mentionable.MentionDisplayMode.NONE -> run { return "" }
        }
    }

    /**
     * The numeric id as text, unlike getSuggestibleId, which hashes the name.
     */
    override fun getMentionId(): String {
        return id.toString()
    }

    override fun getMentionType(): String {
        return user_type
    }

    override fun getMentionUserName(): String {
        return taggedString
    }

    private val taggedString get() = name
}
