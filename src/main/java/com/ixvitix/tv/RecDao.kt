/*
 * Room data access for the recordings table: a Flow listing every recording newest-first, plus
 * suspend insert, update, delete and lookup by id.
 */
package com.ixvitix.tv

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RecDao {
    /**
     * Room re-emits the full list whenever the table changes.
     */
    @Query("SELECT * FROM recordings ORDER BY startAt DESC") fun all(): Flow<List<Recording>>
    /**
     * Returns the new row id, since Recording's id auto-generates from 0.
     */
    @Insert suspend fun insert(r: Recording): Long
    @Update suspend fun update(r: Recording)
    @Delete suspend fun delete(r: Recording)
    @Query("SELECT * FROM recordings WHERE id = :id") suspend fun get(id: Long): Recording?
}
