/*
 * Holds a push notification's string fields, and @Parcelize generates its Parcelable code so it
 * can travel in a Bundle.
 */
package com.pritator.model.notifications

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PushNotificationModel(

    var alert: String = "",

    var badge: String = "",

    var entity_id: String = "",

    var id: String = "",

    var name: String = "",

    var type: String = "",

    var user_type: String = "",

    ):Parcelable
