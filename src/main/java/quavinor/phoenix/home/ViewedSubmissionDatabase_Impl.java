package quavinor.phoenix.home;

import java.util.HashMap;
import java.util.HashSet;

public final class ViewedSubmissionDatabase_Impl extends ViewedSubmissionDatabase {
  private volatile ViewedSubmissionDao dao;

  @Override
  protected androidx.e.a.c b(androidx.room.a_2 config) {
    final androidx.room.k _openCallback = new androidx.room.k(config, new androidx.room.k.a_2(1) {
      @Override
      public void b(androidx.e.a.b db) {
        db.c("CREATE TABLE IF NOT EXISTS `viewed_submission_data` (`submission_id` TEXT NOT NULL, PRIMARY KEY(`submission_id`))");
        db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash must equal the first hash passed to androidx.room.k. The fixed id 42
        // with INSERT OR REPLACE keeps exactly one row.
        db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f98bb55bf92e6738fe29ea641022f54b\")");
      }

      @Override
      public void a(androidx.e.a.b db) {
        // Only the data table is dropped. room_master_table stays, and its row is overwritten on
        // the next create.
        db.c("DROP TABLE IF EXISTS `viewed_submission_data`");
      }

      @Override
      protected void d(androidx.e.a.b db) {
        // c_3 may be null, and its size is read once before looping.
        if (ViewedSubmissionDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = ViewedSubmissionDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            ViewedSubmissionDatabase_Impl.this.c_3.get(_i).a(db);
          }
        }
      }

      @Override
      public void c(androidx.e.a.b db) {
        // The database is stored and a(db) is run before the callbacks, so the callbacks see it
        // already set.
        ViewedSubmissionDatabase_Impl.this.a = db;
        ViewedSubmissionDatabase_Impl.this.a(db);
        if (ViewedSubmissionDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = ViewedSubmissionDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            ViewedSubmissionDatabase_Impl.this.c_3.get(_i).b(db);
          }
        }
      }

      @Override
      protected void e(androidx.e.a.b db) {
        // The expected shape is one non-null TEXT column at primary-key position 1, with no
        // foreign keys and no indices. Any difference from the table on disk throws.
        final HashMap<String, androidx.room.b.b.a_2> _columnsViewedSubmissionData = new HashMap<String, androidx.room.b.b.a_2>(1);
        _columnsViewedSubmissionData.put("submission_id", new androidx.room.b.b.a_2("submission_id", "TEXT", true, 1));
        final HashSet<androidx.room.b.b.b_2> _foreignKeysViewedSubmissionData = new HashSet<androidx.room.b.b.b_2>(0);
        final HashSet<androidx.room.b.b.d> _indicesViewedSubmissionData = new HashSet<androidx.room.b.b.d>(0);
        final androidx.room.b.b _infoViewedSubmissionData = new androidx.room.b.b("viewed_submission_data", _columnsViewedSubmissionData, _foreignKeysViewedSubmissionData, _indicesViewedSubmissionData);
        final androidx.room.b.b _existingViewedSubmissionData = androidx.room.b.b.a(db, "viewed_submission_data");
        if (! _infoViewedSubmissionData.equals(_existingViewedSubmissionData)) {
          throw new IllegalStateException("Migration didn't properly handle viewed_submission_data(quavinor.phoenix.home.ViewedSubmissionEntity).\n"
                  + " Expected:\n" + _infoViewedSubmissionData + "\n"
                  + " Found:\n" + _existingViewedSubmissionData);
        }
      }
    }, "f98bb55bf92e6738fe29ea641022f54b", "f422e31fae775a5b44fb31e6e4c4e1c9");
    final androidx.e.a.c.b _sqLiteConfig = androidx.e.a.c.b.a(config.b).a(config.c).a(_openCallback).a();
    final androidx.e.a.c _helper = config.a.a(_sqLiteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.f c() {
    return new androidx.room.f(this, "viewed_submission_data");
  }

  @Override
  public ViewedSubmissionDao getViewedSubmissionDao() {
    if (dao != null) {
      return dao;
    } else {
      // Double-checked locking: the volatile field lets later reads skip the lock, and the second
      // check stops two threads from each creating a DAO.
      synchronized(this) {
        if(dao == null) {
          dao = new SubmissionDaoImpl(this);
        }
        return dao;
      }
    }
  }
}
