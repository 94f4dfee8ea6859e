package quavinor.phoenix.home;

import android.database.Cursor;

import androidx.room.b_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SubmissionDaoImpl implements ViewedSubmissionDao {
  private final androidx.room.i database;

  private final b_2 __insertionAdapterOfViewedSubmissionEntity;

  public SubmissionDaoImpl(androidx.room.i database) {
    this.database = database;
    this.__insertionAdapterOfViewedSubmissionEntity = new b_2<ViewedSubmissionEntity>(database) {
      @Override
      public String a() {
        // OR REPLACE means an id already stored replaces that row instead of failing, so
        // duplicates leave one row.
        return "INSERT OR REPLACE INTO `viewed_submission_data`(`submission_id`) VALUES (?)";
      }

      @Override
      public void a(androidx.e.a.f stmt, ViewedSubmissionEntity value) {
        // Index 1 is the single placeholder, and a null id is bound as NULL.
        if (value.getId() == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insert(ViewedSubmissionEntity submission) {
    database.g();
    // h() sits in finally, so it runs even if the insert throws. j() is reached only after the
    // insert returns.
    try {
      __insertionAdapterOfViewedSubmissionEntity.a(submission);
      database.j();
    } finally {
      database.h();
    }
  }

  @Override
  public io.reactivex.b_2<List<ViewedSubmissionEntity>> getAll() {
    final androidx.room.l _statement = androidx.room.l.a("SELECT * FROM viewed_submission_data", 0);
    return io.reactivex.b_2.a(new Callable<List<ViewedSubmissionEntity>>() {
      @Override
      public List<ViewedSubmissionEntity> call() throws Exception {
        // The cursor is closed in finally, even when the column lookup throws.
        final Cursor _cursor = database.a(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("submission_id");
          final List<ViewedSubmissionEntity> _result = new ArrayList<ViewedSubmissionEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ViewedSubmissionEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item = new ViewedSubmissionEntity(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // _statement.a() runs only when this Callable is garbage-collected, so repeated call() runs
      // can reuse _statement.
      @Override
      protected void finalize() {
        _statement.a();
      }
    });
  }
}
