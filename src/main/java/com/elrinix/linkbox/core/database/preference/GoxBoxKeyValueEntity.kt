/*
 * Stores typed settings as bytes: the of overloads encode a value, the getters decode it, and the
 * Dao reads or replaces a row by key.
 */
package com.elrinix.linkbox.core.database.preference

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

import java.nio.ByteBuffer

/**
 * One stored setting; value holds the bytes of a boolean, an int or a string set, as valueType
 * says.
 */
@Entity
class GoxBoxKeyValueEntity(
    @PrimaryKey val key: String,
    val valueType: Int,
    val value: ByteArray,
) {
    /**
     * True only when the first byte is 1; an empty array reads as false.
     */
    val boolean: Boolean
        get() = value.firstOrNull() == 1.toByte()
    /**
     * Four big-endian bytes, as of(Int) writes them, so 258 is stored as 00 00 01 02; fewer than
     * four bytes throws BufferUnderflowException.
     */
    val int: Int
        get() = ByteBuffer.wrap(value).int
    /**
     * Elements are joined with newlines, so {"a","b"} becomes "a\nb"; an empty element is dropped
     * on read, and one holding a newline comes back split.
     */
    val stringSet: Set<String>
        get() = String(value, Charsets.UTF_8).split('\n').filter { it.isNotEmpty() }.toSet()

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM `GoxBoxKeyValueEntity` WHERE `key` = :key")
        operator fun get(key: String): GoxBoxKeyValueEntity?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(value: GoxBoxKeyValueEntity): Long
    }

    companion object {
        const val TYPE_BOOLEAN = 1
        const val TYPE_INT = 2
        const val TYPE_STRING_SET = 3

        fun of(key: String, value: Boolean) = GoxBoxKeyValueEntity(key, TYPE_BOOLEAN, byteArrayOf(if (value) 1 else 0))
        fun of(key: String, value: Int) = GoxBoxKeyValueEntity(key, TYPE_INT, ByteBuffer.allocate(4).putInt(value).array())
        fun of(key: String, value: Set<String>) =
            GoxBoxKeyValueEntity(key, TYPE_STRING_SET, value.joinToString("\n").toByteArray(Charsets.UTF_8))
    }
}
