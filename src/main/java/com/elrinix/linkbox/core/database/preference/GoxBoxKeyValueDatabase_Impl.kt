/*
 * Concrete Room database behind the key-value store, wiring one table, GoxBoxKeyValueEntity, to a
 * lazily built DAO. Room opens the file through the delegate from createOpenDelegate.
 * createAllTables builds a fresh schema, onPreMigrate runs before migrations, onValidateSchema
 * compares the live table with the expected shape, and onOpen starts invalidation tracking. The
 * tracker watches that same table so DAO observers see writes. No auto-migrations or view tables
 * are declared.
 */
package com.elrinix.linkbox.core.database.preference

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class GoxBoxKeyValueDatabase_Impl : GoxBoxKeyValueDatabase() {
  /**
   * Built on the first keyValuePairDao call and then reused, so every caller shares one DAO bound
   * to this database.
   */
  private val _goxBoxKeyValueEntity: Lazy<GoxBoxKeyValueEntity.Dao> = lazy {
        GoxBoxKeyValueEntity_Dao_Impl(this)
    }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1; the first hash must equal the identity_hash stored in room_master_table,
    // which lets Room detect a schema change without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "40bdc9423d1430c1741b061945bd1704", "32dfc531bda9093dd99a4af82344b05c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // key is the primary key, so each key has at most one row; valueType and value are NOT
        // NULL, so every entry carries both a type tag and a byte payload.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `GoxBoxKeyValueEntity` (`key` TEXT NOT NULL, `valueType` INTEGER NOT NULL, `value` BLOB NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id with INSERT OR REPLACE keeps a single identity row, and its hash matches
        // the delegate's first hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '40bdc9423d1430c1741b061945bd1704')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped; room_master_table stays and is overwritten by
        // createAllTables.
        connection.execSQL("DROP TABLE IF EXISTS `GoxBoxKeyValueEntity`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsGoxBoxKeyValueEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, NOT NULL flag, primary-key position and default; position
        // 1 marks key as the only key column, and 0 marks the others as non-key.
        _columnsGoxBoxKeyValueEntity.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoxBoxKeyValueEntity.put("valueType", TableInfo.Column("valueType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGoxBoxKeyValueEntity.put("value", TableInfo.Column("value", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGoxBoxKeyValueEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGoxBoxKeyValueEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGoxBoxKeyValueEntity: TableInfo = TableInfo("GoxBoxKeyValueEntity", _columnsGoxBoxKeyValueEntity, _foreignKeysGoxBoxKeyValueEntity, _indicesGoxBoxKeyValueEntity)
        // Reads the actual table through the connection; any difference in columns, foreign keys
        // or indices fails validation.
        val _existingGoxBoxKeyValueEntity: TableInfo = TableInfo.read(connection, "GoxBoxKeyValueEntity")
        if (!_infoGoxBoxKeyValueEntity.equals(_existingGoxBoxKeyValueEntity)) {
          // The message prints the expected and found table info side by side, so a mismatch can
          // be traced to the exact column.
          return RoomOpenDelegate.ValidationResult(false, """
            |GoxBoxKeyValueEntity(com.elrinix.linkbox.core.database.preference.GoxBoxKeyValueEntity).
            | Expected:
            |""".trimMargin() + _infoGoxBoxKeyValueEntity + """
            |
            | Found:
            |""".trimMargin() + _existingGoxBoxKeyValueEntity)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only GoxBoxKeyValueEntity is tracked, and the empty maps mean there are no shadow or view
    // tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "GoxBoxKeyValueEntity")
  }

  public override fun clearAllTables() {
    // Deletes all rows from the one table; false is passed because it declares no foreign keys.
    super.performClear(false, "GoxBoxKeyValueEntity")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = buildMap<KClass<*>, List<KClass<*>>> {
    // Lists the converter classes the DAO needs, so Room can check that they were supplied when
    // the database is built.
    put(GoxBoxKeyValueEntity.Dao::class, GoxBoxKeyValueEntity_Dao_Impl.getRequiredConverters())
  }

  /**
   * Empty, because this schema declares no auto-migration specs or migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf<KClass<out AutoMigrationSpec>>()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  public override fun keyValuePairDao(): GoxBoxKeyValueEntity.Dao = _goxBoxKeyValueEntity.value
}
