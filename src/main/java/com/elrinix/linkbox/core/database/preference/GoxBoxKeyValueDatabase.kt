/*
 * Room database base class that exposes the key-value pair DAO accessor.
 */
package com.elrinix.linkbox.core.database.preference

import androidx.room.RoomDatabase

abstract class GoxBoxKeyValueDatabase : RoomDatabase() {
    abstract fun keyValuePairDao(): GoxBoxKeyValueEntity.Dao
}
