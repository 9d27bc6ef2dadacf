/*
 * Carries the unread notification count read from the unread_count key.
 */
package com.pritator.model.notifications

import com.google.gson.annotations.SerializedName

data class NotificationReadData(

    @SerializedName("unread_count")
    var unread_count: Int = 0,


)
