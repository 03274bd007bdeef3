/*
 * Room database over favorites and recordings, exposing one DAO for each.
 */
package com.ixvitix.tv

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Favorite::class, Recording::class], version = 1, exportSchema = false)
abstract class Db : RoomDatabase() { abstract fun fav(): FavDao; abstract fun rec(): RecDao }
