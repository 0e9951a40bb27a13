/*
 * Runs put as an INSERT OR REPLACE inside a write transaction, and get as a read of at most one
 * row by key that closes its statement in every case.
 */
package com.elrinix.linkbox.core.database.preference

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class GoxBoxKeyValueEntity_Dao_Impl(
  __db: RoomDatabase,
) : GoxBoxKeyValueEntity.Dao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGoxBoxKeyValueEntity: EntityInsertAdapter<GoxBoxKeyValueEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGoxBoxKeyValueEntity = object : EntityInsertAdapter<GoxBoxKeyValueEntity>() {
      // The column order here fixes the bind indexes 1 to 3 below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `GoxBoxKeyValueEntity` (`key`,`valueType`,`value`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GoxBoxKeyValueEntity) {
        statement.bindText(1, entity.key)
        // SQLite stores integers as 64-bit, so valueType is widened here and narrowed back in get.
        statement.bindLong(2, entity.valueType.toLong())
        statement.bindBlob(3, entity.value)
      }
    }
  }

  /**
   * Not read-only and inside a transaction; a row with the same key is replaced, and the new row
   * id is returned.
   */
  public override fun put(`value`: GoxBoxKeyValueEntity): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGoxBoxKeyValueEntity.insertAndReturnId(_connection, `value`)
    _result
  }

  public override fun `get`(key: String): GoxBoxKeyValueEntity? {
    val _sql: String = "SELECT * FROM `GoxBoxKeyValueEntity` WHERE `key` = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Each lookup throws if the column is missing from the result.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValueType: Int = getColumnIndexOrThrow(_stmt, "valueType")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        // key is the primary key, so at most one row matches and one step() call is enough; no row
        // gives null.
        val _result: GoxBoxKeyValueEntity?
        if (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfKey)
          val _tmpValueType: Int = _stmt.getLong(_columnIndexOfValueType).toInt()
          val _tmpValue: ByteArray = _stmt.getBlob(_columnIndexOfValue)
          _result = GoxBoxKeyValueEntity(_tmpKey, _tmpValueType, _tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because the entity's columns are all String, Int or ByteArray, which need no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
