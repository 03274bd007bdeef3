/*
 * Room data access for the favorites table, queried by type and itemId; the Flow queries emit
 * again whenever the table changes, while the suspend methods read or write once.
 */
package com.ixvitix.tv

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavDao {
    @Query("SELECT * FROM favorites")
    fun all(): Flow<List<Favorite>>

    @Query("SELECT itemId FROM favorites WHERE type = :t")
    fun ids(t: String): Flow<List<String>>

    /**
     * Returns a row count, so callers test for a value above zero.
     */
    @Query("SELECT COUNT(*) FROM favorites WHERE type = :t AND itemId = :id")
    suspend fun has(t: String, id: String): Int

    /** Plain one-shot snapshot of all favorites. */
    @Query("SELECT * FROM favorites")
    suspend fun snapshot(): List<Favorite>

    /**
     * On a key conflict the existing row is kept and nothing is thrown.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun add(f: Favorite)

    @Query("DELETE FROM favorites WHERE type = :t AND itemId = :id")
    suspend fun remove(t: String, id: String)

    /**
     * Deletes only rows of type 'CHANNEL'; favorites of other types remain.
     */
    @Query("DELETE FROM favorites WHERE type = 'CHANNEL'")
    suspend fun clearMyList()
}
