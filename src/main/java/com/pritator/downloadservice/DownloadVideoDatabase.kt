/*
 * Room database that holds the download_video table and is reached through getDatabase, which
 * caches the built database in INSTANCE.
 */
package com.pritator.downloadservice

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(DownloadVideo::class), version = 1, exportSchema = false)
abstract class DownloadVideoDatabase : RoomDatabase() {

    abstract fun downloadVideoDao(): DownloadVideoDao

    companion object {
        @Volatile
        private var INSTANCE: DownloadVideoDatabase? = null

        fun getDatabase(context: Context): DownloadVideoDatabase {
            // Reads the volatile field once, and returns a cached database without taking the
            // lock.
            val tempInstance = INSTANCE
            if (tempInstance != null) return tempInstance
            synchronized(this) {
                // The database is built with the application context, so it holds no Activity.
                // Because allowMainThreadQueries is not set, Room rejects DAO calls made on the
                // main thread.
                val instance = Room.databaseBuilder(
                    context.applicationContext, DownloadVideoDatabase::class.java,
                    "download_video_database"
                ).build()
                INSTANCE = instance

                return instance
            }
        }
    }

}
