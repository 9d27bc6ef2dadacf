/*
 * Room entity for the download_video table, with one row per downloaded video, linked to a user
 * through usetID.
 */
package com.pritator.downloadservice

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * If uid is left null on insert, Room generates the key; both flags default to false.
 */
@Entity(tableName = "download_video")
data class DownloadVideo constructor(@PrimaryKey(autoGenerate = true) var uid : Int? = null,
                                     @ColumnInfo var usetID : Int? = null,
                                     @ColumnInfo var videoUrl : String? = null,
                                     @ColumnInfo var description:String? = null,
                                     @ColumnInfo var  videoThumb:String? = null,
                                     @ColumnInfo var  isShowDelete:Boolean? = false,
                                     @ColumnInfo var  isViewVideo:Boolean? = false)
