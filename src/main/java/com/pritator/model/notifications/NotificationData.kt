/*
 * Holds one page of notifications plus paging counters, filled by Gson from JSON.
 */
package com.pritator.model.notifications

import com.google.gson.annotations.SerializedName

/**
 * Only current_page takes part in data-class equality.
 */
data class NotificationData(

    @SerializedName("current_page")
    var current_page: Int = 0

) {

    @SerializedName("last_page")
    var last_page: Int = 0

    @SerializedName("total")
    var total: Int = 0

    @SerializedName("notifications")
    var notifications: List<Notification> = listOf()


}
