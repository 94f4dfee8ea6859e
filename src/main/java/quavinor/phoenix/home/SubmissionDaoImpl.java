/*
 * Stores and reads viewed submission ids in the viewed_submission_data table through the Room
 * database passed to the constructor. insert binds the entity's id into a prepared INSERT OR
 * REPLACE statement and commits it in its own transaction, so inserting an id that is already
 * stored replaces that row instead of failing. getAll builds its query once and returns a Single
 * that runs it each time it is subscribed, turning every cursor row into a new entity.
 */
package quavinor.phoenix.home;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SubmissionDaoImpl implements ViewedSubmissionDao {
  private final androidx.room.RoomDatabase database;

  /**
   * Built once in the constructor and shared by every insert call; it supplies both the SQL text
   * and how an entity fills its single placeholder.
   */
  private final EntityInsertionAdapter __insertionAdapterOfViewedSubmissionEntity;

  public SubmissionDaoImpl(androidx.room.RoomDatabase database) {
    this.database = database;
    this.__insertionAdapterOfViewedSubmissionEntity = new EntityInsertionAdapter<ViewedSubmissionEntity>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `viewed_submission_data`(`submission_id`) VALUES (?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ViewedSubmissionEntity value) {
        // Index 1 is the only ? in createQuery, so the entity's id is the only value bound.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insert(ViewedSubmissionEntity submission) {
    database.beginTransaction();
    // endTransaction() sits in finally, so it runs even if the insert throws.
    // setTransactionSuccessful() is reached only after the
    // insert returns.
    try {
      __insertionAdapterOfViewedSubmissionEntity.insert(submission);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public io.reactivex.Single<List<ViewedSubmissionEntity>> getAll() {
    // The argument count is 0 because the SELECT has no placeholders to bind.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM viewed_submission_data", 0);
    return io.reactivex.Single.fromCallable(new Callable<List<ViewedSubmissionEntity>>() {
      @Override
      public List<ViewedSubmissionEntity> call() throws Exception {
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("submission_id");
          // The list is sized to the row count up front; an empty table gives an empty list, not
          // null.
          final List<ViewedSubmissionEntity> _result = new ArrayList<ViewedSubmissionEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ViewedSubmissionEntity _item;
            final String _tmpId;
            // getString yields null for a NULL cell, and that null is passed straight to the
            // entity.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item = new ViewedSubmissionEntity(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // _statement.release() runs only when this Callable is garbage-collected, so repeated call() runs
      // can reuse _statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
