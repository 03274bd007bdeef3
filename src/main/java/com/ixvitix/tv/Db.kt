package com.ixvitix.tv

import androidx.room.RoomDatabase

/**
 * Abstract so Room can generate the implementation behind fav() and rec().
 */
abstract class Db : RoomDatabase() { abstract fun fav(): FavDao; abstract fun rec(): RecDao }
