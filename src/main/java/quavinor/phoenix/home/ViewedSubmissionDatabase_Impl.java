/*
 * Defines the version 1 Room database holding the viewed_submission_data table and hands out its
 * DAO. createOpenHelper wires a RoomOpenHelper delegate that creates or drops the table, records
 * the identity hash, checks the table's on-disk shape after migrations and forwards create and
 * open events to registered callbacks; the helper itself comes from the configured factory. The
 * invalidation tracker watches the same table, clearAllTables empties it inside a transaction, and
 * getViewedSubmissionDao lazily builds one SubmissionDaoImpl that later calls reuse.
 */
package quavinor.phoenix.home;

import java.util.HashMap;
import java.util.HashSet;

public final class ViewedSubmissionDatabase_Impl extends ViewedSubmissionDatabase {
  /**
   * volatile so that a DAO assigned inside the synchronized block is visible to threads that take
   * the unsynchronized fast path in getViewedSubmissionDao.
   */
  private volatile ViewedSubmissionDao dao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
    // The 1 passed to Delegate is the schema version; the two strings after the delegate are the
    // identity hash and the legacy hash.
    final androidx.room.RoomOpenHelper _openCallback = new androidx.room.RoomOpenHelper(config, new androidx.room.RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // The one TEXT column is the primary key, so each submission id is stored at most once;
        // together with the DAO's INSERT OR REPLACE, inserting an id twice leaves one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `viewed_submission_data` (`submission_id` TEXT NOT NULL, PRIMARY KEY(`submission_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash must equal the first hash passed to androidx.room.RoomOpenHelper. The fixed id 42
        // with INSERT OR REPLACE keeps exactly one row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f98bb55bf92e6738fe29ea641022f54b\")");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Only the data table is dropped; room_master_table is left in place.
        db.execSQL("DROP TABLE IF EXISTS `viewed_submission_data`");
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // mCallbacks may be null, and its size is read once before looping.
        if (ViewedSubmissionDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ViewedSubmissionDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ViewedSubmissionDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // The database is stored and the tracker initialised before the callbacks, so the callbacks see it
        // already set.
        ViewedSubmissionDatabase_Impl.this.mDatabase = db;
        ViewedSubmissionDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (ViewedSubmissionDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ViewedSubmissionDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ViewedSubmissionDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Expected shape: one column submission_id, type TEXT, not null, primary key position 1,
        // with no foreign keys and no indices.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsViewedSubmissionData = new HashMap<String, androidx.room.util.TableInfo.Column>(1);
        _columnsViewedSubmissionData.put("submission_id", new androidx.room.util.TableInfo.Column("submission_id", "TEXT", true, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysViewedSubmissionData = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesViewedSubmissionData = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoViewedSubmissionData = new androidx.room.util.TableInfo("viewed_submission_data", _columnsViewedSubmissionData, _foreignKeysViewedSubmissionData, _indicesViewedSubmissionData);
        final androidx.room.util.TableInfo _existingViewedSubmissionData = androidx.room.util.TableInfo.read(db, "viewed_submission_data");
        // Any difference from the expected shape, such as a changed type or a missing column,
        // throws, so a migration that left the wrong schema stops here instead of being used.
        if (! _infoViewedSubmissionData.equals(_existingViewedSubmissionData)) {
          throw new IllegalStateException("Migration didn't properly handle viewed_submission_data(quavinor.phoenix.home.ViewedSubmissionEntity).\n"
                  + " Expected:\n" + _infoViewedSubmissionData + "\n"
                  + " Found:\n" + _existingViewedSubmissionData);
        }
      }
    }, "f98bb55bf92e6738fe29ea641022f54b", "f422e31fae775a5b44fb31e6e4c4e1c9");
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqLiteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The concrete helper comes from the factory in the configuration, so the SQLite
    // implementation is chosen by whoever builds the database.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqLiteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // Observers are notified of changes only to the tables named here.
    return new androidx.room.InvalidationTracker(this, "viewed_submission_data");
  }

  @Override
  public void clearAllTables() {
    // Checked before the transaction, since the delete below runs synchronously on the calling
    // thread.
    super.assertNotMainThread();
    try {
      super.beginTransaction();
      // DELETE empties the rows but keeps the table and its schema, unlike dropAllTables.
      super.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `viewed_submission_data`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public ViewedSubmissionDao getViewedSubmissionDao() {
    if (dao != null) {
      return dao;
    } else {
      // The second null check inside the lock means two threads that both passed the first check
      // still create only one SubmissionDaoImpl.
      synchronized(this) {
        if(dao == null) {
          dao = new SubmissionDaoImpl(this);
        }
        return dao;
      }
    }
  }
}
