/*
 * Room queries over download_video: insert rows, delete one row, delete by url or delete all, and
 * list the rows for one user.
 */
package com.pritator.downloadservice

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DownloadVideoDao {
    /**
     * REPLACE overwrites any existing row that has the same uid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDownloadVideoData(vararg downloadVideo: DownloadVideo)

    @Query("DELETE  FROM download_video")
    fun deleteAllDownloadVideoData()

    /**
     * Removes every row with this url, whatever its usetID.
     */
    @Query("DELETE  FROM download_video Where videoUrl = :videoUrl")
    fun deleteDownloadVideo(videoUrl : String)

    @Delete
    fun deleteDownloadVideo(downloadVideo: DownloadVideo)

    @Query("SELECT * FROM download_video Where usetID = :userId")
    fun getAllDownload(userId : Int): List<DownloadVideo>
}
