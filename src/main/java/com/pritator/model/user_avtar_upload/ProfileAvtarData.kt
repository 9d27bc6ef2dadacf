/*
 * Holds avatar strings; thumb_avatar sits outside the constructor, so equality and copy skip it.
 */
package com.pritator.model.user_avtar_upload

data class ProfileAvtarData(

    var avatar: String = "",

    ) {
    var thumb_avatar: String = ""
}
