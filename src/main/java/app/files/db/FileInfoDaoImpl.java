/*
 * Stores and reads FileInfo rows in a Room-managed SQLite table, mapping each row to a FileInfo
 * object and back by binding fields to numbered SQL parameters. Writes go through an insertion
 * adapter, a deletion adapter, or one of eleven reusable single-row UPDATE statements keyed by
 * idx. Each write runs in its own transaction and commits only if its statement finishes without
 * throwing. Reads build a fresh pooled query per call, map columns by name, and close the cursor
 * and release the query in a finally block. The leaching, seeding and deleting flags are stored as
 * 0 or 1, and cid as the blob from FileInfo.toBytes. A row flagged deleting is hidden from
 * getChildren, searchChildren and getSeedingRoots but still returned by getById and
 * getDeletedBefore.
 */
package app.files.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import multiaddr.ContentId;

/**
 * Implements FileInfoDao against a single RoomDatabase, so every statement and query below runs
 * through that database's transactions.
 */
public final class FileInfoDaoImpl implements FileInfoDao {
  /**
   * Source of transactions, queries and the invalidation tracker that searchChildren relies on;
   * the same instance is handed to every adapter and statement in the constructor.
   */
  private final RoomDatabase database;

  /**
   * Binds all twelve FileInfo columns for insert, and is used only by insert.
   */
  private final EntityInsertionAdapter<FileInfo> insertionAdapter;

  /**
   * Deletes by idx alone, and is used only by delete.
   */
  private final EntityDeletionOrUpdateAdapter<FileInfo> deletionAdapter;

  /**
   * Each SharedSQLiteStatement field wraps one fixed UPDATE and hands out a reusable compiled
   * statement through acquire. Every acquire has to be matched by release once the update ends,
   * whether it succeeded or threw.
   */
  private final SharedSQLiteStatement markLeachingStatement;

  private final SharedSQLiteStatement unmarkLeachingStatement;

  private final SharedSQLiteStatement markDeletingStatement;

  private final SharedSQLiteStatement unmarkDeletingStatement;

  /**
   * Rewrites cid, size and lastModified together for one idx, so the three values commit as a
   * unit.
   */
  private final SharedSQLiteStatement updateStatsStatement;

  private final SharedSQLiteStatement updateNameStatement;

  private final SharedSQLiteStatement markSeedingStatement;

  private final SharedSQLiteStatement updateCidAndSeedingStatement;

  private final SharedSQLiteStatement updateWorkStatement;

  private final SharedSQLiteStatement clearWorkStatement;

  private final SharedSQLiteStatement updateUriStatement;

  /**
   * The adapters and statements built here are kept for the object's lifetime and reused by every
   * call, so nothing per-call is stored in them except bound values.
   */
  public FileInfoDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<FileInfo>(__db) {
      @Override
      public String createQuery() {
        // The twelve placeholders follow the column list in order, and bind below must fill them
        // in exactly that order. nullif(?, 0) turns an idx of 0 into NULL, so a FileInfo whose idx
        // is still 0 is written without an explicit key value. For example, idx 0 is stored as
        // NULL, while idx 7 is written as 7. Under OR REPLACE, an existing row that conflicts on a
        // unique key is removed before the new row is written.
        return "INSERT OR REPLACE INTO `FileInfo` (`parent`,`idx`,`lastModified`,`cid`,`size`,`mimeType`,`name`,`uri`,`work`,`leaching`,`seeding`,`deleting`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileInfo value) {
        // Parameter positions are 1-based and mirror the column list in createQuery. Moving a
        // column there without moving its bind here shifts every later value into the wrong
        // column.
        stmt.bindLong(1, value.getParent());
        // Bound exactly as held by the object; the mapping of 0 to NULL happens in the SQL's
        // nullif, not here.
        stmt.bindLong(2, value.getIdx());
        stmt.bindLong(3, value.getLastModified());
        final byte[] _tmp;
        // cid is converted through FileInfo.toBytes, and when that yields null the column is bound
        // as SQL NULL.
        _tmp = FileInfo.toBytes(value.getCid());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, _tmp);
        }
        stmt.bindLong(5, value.getSize());
        // Each nullable text field is checked first because Android's bindString rejects null; a
        // null field becomes SQL NULL instead.
        if (value.getMimeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMimeType());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        if (value.getUri() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUri());
        }
        if (value.getWork() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getWork());
        }
        final int _tmp_1;
        // Booleans are stored as integers, true as 1 and false as 0. The readers below treat any
        // nonzero value as true.
        _tmp_1 = value.isLeaching() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isSeeding() ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDeleting() ? 1 : 0;
        stmt.bindLong(12, _tmp_3);
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<FileInfo>(__db) {
      @Override
      public String createQuery() {
        // Only idx is taken from the passed FileInfo and its other fields are ignored; an idx with
        // no matching row deletes nothing and raises no error.
        return "DELETE FROM `FileInfo` WHERE `idx` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileInfo value) {
        stmt.bindLong(1, value.getIdx());
      }
    };
    this.markLeachingStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FileInfo SET leaching = 1 WHERE idx = ?";
        return _query;
      }
    };
    this.unmarkLeachingStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FileInfo SET leaching = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.markDeletingStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FileInfo SET deleting = 1 WHERE idx = ?";
        return _query;
      }
    };
    this.unmarkDeletingStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FileInfo SET deleting = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.updateStatsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholders run cid, size, lastModified, idx, which differs from the parameter
        // order of updateStats; updateStats therefore binds idx last, at position 4.
        final String _query = "UPDATE FileInfo SET cid =?, size = ?, lastModified =?  WHERE idx = ?";
        return _query;
      }
    };
    this.updateNameStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FileInfo SET name =? WHERE idx = ?";
        return _query;
      }
    };
    this.markSeedingStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Setting seeding also clears leaching in the same statement, so this update never leaves
        // both flags at 1 on the row.
        final String _query = "UPDATE FileInfo SET seeding = 1, leaching = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.updateCidAndSeedingStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Does the same as markSeeding and also writes a new cid, all in one statement, so the cid
        // and the flag change land together.
        final String _query = "UPDATE FileInfo SET cid =?, seeding = 1, leaching = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.updateWorkStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FileInfo SET work = ? WHERE idx = ?";
        return _query;
      }
    };
    this.clearWorkStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Gives the same result as updateWork with a null work, but with NULL written in the SQL
        // text rather than bound.
        final String _query = "UPDATE FileInfo SET work = null WHERE idx = ?";
        return _query;
      }
    };
    this.updateUriStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FileInfo SET uri =? WHERE idx = ?";
        return _query;
      }
    };
  }

  /**
   * Reports no type converters, since cid conversion happens inline through FileInfo.toBytes and
   * FileInfo.fromBytes.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final FileInfo file) {
    // Fails fast when called from within a suspending transaction's context, before any
    // transaction is opened by this blocking method.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // insertAndReturnId yields the row id of the written row, so a FileInfo inserted with idx 0
      // learns its new key only from this return value. This method does not copy it back into the
      // object.
      long _result = this.insertionAdapter.insertAndReturnId(file);
      // Marking success before endTransaction is what commits. If insertAndReturnId throws, this
      // line is skipped and endTransaction rolls the insert back.
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path, so the transaction opened above is always closed even when the insert
      // fails.
      this.database.endTransaction();
    }
  }

  @Override
  public void delete(final FileInfo file) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handle binds idx from the object and runs the DELETE inside the transaction opened above.
      this.deletionAdapter.handle(file);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void markLeaching(final long  idx) {
    this.database.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts and released in finally,
    // so an exception never leaves it held. A concurrent caller that finds it in use gets a
    // separate statement.
    final SupportSQLiteStatement _stmt = this.markLeachingStatement.acquire();
    // Only idx is bound, at position 1. When idx matches no row nothing changes, and the method
    // does not report that.
    _stmt.bindLong(1, idx);
    this.database.beginTransaction();
    try {
      // The count of affected rows is discarded, so callers cannot tell whether the row existed.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      // Released after endTransaction, so the statement goes back for reuse whether the update
      // committed or rolled back.
      this.markLeachingStatement.release(_stmt);
    }
  }

  @Override
  public void unmarkLeaching(final long  idx) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.unmarkLeachingStatement.acquire();
    _stmt.bindLong(1, idx);
    this.database.beginTransaction();
    try {
      // Same flow as markLeaching, with leaching set back to 0.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.unmarkLeachingStatement.release(_stmt);
    }
  }

  @Override
  public void markDeleting(final long  idx) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.markDeletingStatement.acquire();
    _stmt.bindLong(1, idx);
    this.database.beginTransaction();
    try {
      // Setting deleting to 1 hides the row from getChildren, searchChildren and getSeedingRoots,
      // and makes it eligible for getDeletedBefore.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.markDeletingStatement.release(_stmt);
    }
  }

  @Override
  public void unmarkDeleting(final long  idx) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.unmarkDeletingStatement.acquire();
    _stmt.bindLong(1, idx);
    this.database.beginTransaction();
    try {
      // Clearing deleting makes the row visible again to the child and root listings, and drops it
      // from getDeletedBefore results.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.unmarkDeletingStatement.release(_stmt);
    }
  }

  @Override
  public void updateStats(final long  idx, final ContentId cid, final long size,
      final long lastModified) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateStatsStatement.acquire();
    final byte[] _tmp;
    // cid is converted before binding. A null result binds NULL, which overwrites any cid already
    // stored for that row.
    _tmp = FileInfo.toBytes(cid);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindBlob(1, _tmp);
    }
    _stmt.bindLong(2, size);
    _stmt.bindLong(3, lastModified);
    // idx goes last to match the WHERE placeholder at position 4. For example, updateStats(5, c,
    // 2048, 1000) binds toBytes(c), 2048, 1000 and then 5.
    _stmt.bindLong(4, idx);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateStatsStatement.release(_stmt);
    }
  }

  @Override
  public void updateName(final long  idx, final String name) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateNameStatement.acquire();
    // A null name is stored as NULL rather than rejected; getName then returns null for this row.
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    _stmt.bindLong(2, idx);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateNameStatement.release(_stmt);
    }
  }

  @Override
  public void updateUri(final long  idx, final String uri) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateUriStatement.acquire();
    // As in updateName, a null uri becomes NULL in the column.
    if (uri == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, uri);
    }
    _stmt.bindLong(2, idx);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateUriStatement.release(_stmt);
    }
  }

  @Override
  public void updateWork(final long  idx, final String work) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateWorkStatement.acquire();
    // A null work is stored as NULL, which leaves the row the same as after clearWork.
    if (work == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, work);
    }
    _stmt.bindLong(2, idx);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateWorkStatement.release(_stmt);
    }
  }

  @Override
  public void clearWork(final long  idx) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.clearWorkStatement.acquire();
    // Only idx is bound here, since the NULL for work is part of the SQL text.
    _stmt.bindLong(1, idx);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.clearWorkStatement.release(_stmt);
    }
  }

  @Override
  public void markSeeding(final long  idx) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.markSeedingStatement.acquire();
    _stmt.bindLong(1, idx);
    this.database.beginTransaction();
    try {
      // One statement sets seeding and clears leaching, so no reader sees one change without the
      // other.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.markSeedingStatement.release(_stmt);
    }
  }

  @Override
  public void updateCidAndSeeding(final long  idx, final ContentId cid) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateCidAndSeedingStatement.acquire();
    final byte[] _tmp;
    // The converted cid is bound first and idx second, matching the placeholder order of the SQL.
    _tmp = FileInfo.toBytes(cid);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindBlob(1, _tmp);
    }
    _stmt.bindLong(2, idx);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateCidAndSeedingStatement.release(_stmt);
    }
  }

  @Override
  public int countByCid(final ContentId cid) {
    // Counts rows whose stored cid blob equals the converted cid byte for byte.
    final String _sql = "SELECT COUNT(idx) FROM FileInfo WHERE cid =?";
    // acquire takes the number of arguments, 1 here, and hands out a pooled query object that must
    // be released when done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final byte[] _tmp;
    _tmp = FileInfo.toBytes(cid);
    // When toBytes yields null, the bound NULL makes cid = NULL never true, so the count is 0 even
    // for rows with a NULL cid.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, _tmp);
    }
    this.database.assertNotSuspendingTransaction();
    // The cursor is not copied into memory (false) and no cancellation signal is given (null).
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
      // COUNT always returns one row, so the 0 fallback only covers a cursor that has no row at
      // all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even if reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getName(final long  idx) {
    final String _sql = "SELECT name FROM FileInfo WHERE idx = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idx);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final String _result;
      // A missing row and a row with a NULL name both return null, so callers cannot tell them
      // apart from the result.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ContentId getCid(final long  idx) {
    final String _sql = "SELECT cid FROM FileInfo WHERE idx = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idx);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final ContentId _result;
      // When the row exists, a NULL cid column reaches FileInfo.fromBytes as null. When no row
      // matches, null is returned without calling fromBytes.
      if (_cursor.moveToFirst()) {
        final byte[] _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(0);
        }
        _result = FileInfo.fromBytes(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FileInfo getById(final long  idx) {
    final String _sql = "SELECT * FROM FileInfo WHERE idx =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idx);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      // Column positions are looked up by name because SELECT * gives no fixed order in this code;
      // getColumnIndexOrThrow throws if a column is absent.
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfWork = CursorUtil.getColumnIndexOrThrow(_cursor, "work");
      final int _cursorIndexOfLeaching = CursorUtil.getColumnIndexOrThrow(_cursor, "leaching");
      final int _cursorIndexOfSeeding = CursorUtil.getColumnIndexOrThrow(_cursor, "seeding");
      final int _cursorIndexOfDeleting = CursorUtil.getColumnIndexOrThrow(_cursor, "deleting");
      final FileInfo _result;
      // Only the first row is read; when nothing matches, the result is null.
      if (_cursor.moveToFirst()) {
        final long _tmpParent;
        _tmpParent = _cursor.getLong(_cursorIndexOfParent);
        // parent is the one value passed to the constructor, and every other column is applied
        // through a setter afterwards.
        _result = new FileInfo(_tmpParent);
        final long _tmpIdx;
        _tmpIdx = _cursor.getLong(_cursorIndexOfIdx);
        _result.setIdx(_tmpIdx);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _result.setLastModified(_tmpLastModified);
        final ContentId _tmpCid;
        final byte[] _tmp;
        if (_cursor.isNull(_cursorIndexOfCid)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(_cursorIndexOfCid);
        }
        // fromBytes receives null for a NULL column, mirroring how toBytes output is bound on
        // write.
        _tmpCid = FileInfo.fromBytes(_tmp);
        _result.setCid(_tmpCid);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result.setSize(_tmpSize);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        _result.setMimeType(_tmpMimeType);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        _result.setUri(_tmpUri);
        final String _tmpWork;
        if (_cursor.isNull(_cursorIndexOfWork)) {
          _tmpWork = null;
        } else {
          _tmpWork = _cursor.getString(_cursorIndexOfWork);
        }
        _result.setWork(_tmpWork);
        final boolean _tmpLeaching;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfLeaching);
        // Any nonzero integer reads as true, so a stored 2 would also count as set.
        _tmpLeaching = _tmp_1 != 0;
        _result.setLeaching(_tmpLeaching);
        final boolean _tmpSeeding;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSeeding);
        _tmpSeeding = _tmp_2 != 0;
        _result.setSeeding(_tmpSeeding);
        final boolean _tmpDeleting;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleting);
        _tmpDeleting = _tmp_3 != 0;
        _result.setDeleting(_tmpDeleting);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileInfo> getChildren(final long  parent) {
    // Rows flagged deleting are skipped. With no ORDER BY, the list comes back in whatever order
    // SQLite yields.
    final String _sql = "SELECT * FROM FileInfo WHERE parent =? AND deleting = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parent);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfWork = CursorUtil.getColumnIndexOrThrow(_cursor, "work");
      final int _cursorIndexOfLeaching = CursorUtil.getColumnIndexOrThrow(_cursor, "leaching");
      final int _cursorIndexOfSeeding = CursorUtil.getColumnIndexOrThrow(_cursor, "seeding");
      final int _cursorIndexOfDeleting = CursorUtil.getColumnIndexOrThrow(_cursor, "deleting");
      // The list is sized from the cursor's row count; an empty result gives an empty list, never
      // null.
      final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once.
      while(_cursor.moveToNext()) {
        final FileInfo _item;
        final long _tmpParent;
        _tmpParent = _cursor.getLong(_cursorIndexOfParent);
        _item = new FileInfo(_tmpParent);
        final long _tmpIdx;
        _tmpIdx = _cursor.getLong(_cursorIndexOfIdx);
        _item.setIdx(_tmpIdx);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _item.setLastModified(_tmpLastModified);
        final ContentId _tmpCid;
        final byte[] _tmp;
        if (_cursor.isNull(_cursorIndexOfCid)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(_cursorIndexOfCid);
        }
        _tmpCid = FileInfo.fromBytes(_tmp);
        _item.setCid(_tmpCid);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        _item.setMimeType(_tmpMimeType);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        _item.setUri(_tmpUri);
        final String _tmpWork;
        if (_cursor.isNull(_cursorIndexOfWork)) {
          _tmpWork = null;
        } else {
          _tmpWork = _cursor.getString(_cursorIndexOfWork);
        }
        _item.setWork(_tmpWork);
        final boolean _tmpLeaching;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfLeaching);
        _tmpLeaching = _tmp_1 != 0;
        _item.setLeaching(_tmpLeaching);
        final boolean _tmpSeeding;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSeeding);
        _tmpSeeding = _tmp_2 != 0;
        _item.setSeeding(_tmpSeeding);
        final boolean _tmpDeleting;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleting);
        _tmpDeleting = _tmp_3 != 0;
        _item.setDeleting(_tmpDeleting);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<FileInfo>> searchChildren(final long  parent, final String search) {
    // search is used as a raw LIKE pattern, so the caller supplies any wildcards. For example,
    // "%report%" matches any name containing report, while "report" matches only that whole name,
    // with ASCII case ignored by SQLite's default LIKE. Results come newest lastModified first.
    final String _sql = "SELECT * FROM FileInfo WHERE parent =? AND deleting = 0 AND name LIKE ? ORDER BY lastModified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parent);
    _argIndex = 2;
    // A null search binds NULL, and name LIKE NULL is never true, so the list is empty.
    if (search == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, search);
    }
    // The query is not run here. The LiveData runs the callable when observed, and again each time
    // the FileInfo table is reported changed, so writes through this DAO refresh the result. false
    // means the callable is not wrapped in a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"FileInfo"}, false, new Callable<List<FileInfo>>() {
      @Override
      public List<FileInfo> call() {
        // The same statement object serves every refresh, so parent and search stay fixed for the
        // life of this LiveData; a new search needs a new call.
        final Cursor _cursor = DBUtil.query(FileInfoDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
          final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
          final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
          final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
          final int _cursorIndexOfWork = CursorUtil.getColumnIndexOrThrow(_cursor, "work");
          final int _cursorIndexOfLeaching = CursorUtil.getColumnIndexOrThrow(_cursor, "leaching");
          final int _cursorIndexOfSeeding = CursorUtil.getColumnIndexOrThrow(_cursor, "seeding");
          final int _cursorIndexOfDeleting = CursorUtil.getColumnIndexOrThrow(_cursor, "deleting");
          final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FileInfo _item;
            final long _tmpParent;
            _tmpParent = _cursor.getLong(_cursorIndexOfParent);
            _item = new FileInfo(_tmpParent);
            final long _tmpIdx;
            _tmpIdx = _cursor.getLong(_cursorIndexOfIdx);
            _item.setIdx(_tmpIdx);
            final long _tmpLastModified;
            _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
            _item.setLastModified(_tmpLastModified);
            final ContentId _tmpCid;
            final byte[] _tmp;
            if (_cursor.isNull(_cursorIndexOfCid)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getBlob(_cursorIndexOfCid);
            }
            _tmpCid = FileInfo.fromBytes(_tmp);
            _item.setCid(_tmpCid);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _item.setSize(_tmpSize);
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            _item.setMimeType(_tmpMimeType);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final String _tmpUri;
            if (_cursor.isNull(_cursorIndexOfUri)) {
              _tmpUri = null;
            } else {
              _tmpUri = _cursor.getString(_cursorIndexOfUri);
            }
            _item.setUri(_tmpUri);
            final String _tmpWork;
            if (_cursor.isNull(_cursorIndexOfWork)) {
              _tmpWork = null;
            } else {
              _tmpWork = _cursor.getString(_cursorIndexOfWork);
            }
            _item.setWork(_tmpWork);
            final boolean _tmpLeaching;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfLeaching);
            _tmpLeaching = _tmp_1 != 0;
            _item.setLeaching(_tmpLeaching);
            final boolean _tmpSeeding;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSeeding);
            _tmpSeeding = _tmp_2 != 0;
            _item.setSeeding(_tmpSeeding);
            final boolean _tmpDeleting;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDeleting);
            _tmpDeleting = _tmp_3 != 0;
            _item.setDeleting(_tmpDeleting);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement has to outlive this single run.
          _cursor.close();
        }
      }

      // The query is reused on every refresh, so it is only released once this callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<FileInfo> getDeletedBefore(final long  time) {
    // Returns only rows already flagged deleting whose lastModified is strictly less than time.
    // For example, with time 1000, a row at 999 is returned and one at 1000 is not. time is
    // compared in the same unit the rows store.
    final String _sql = "SELECT * FROM FileInfo WHERE deleting = 1 AND lastModified < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfWork = CursorUtil.getColumnIndexOrThrow(_cursor, "work");
      final int _cursorIndexOfLeaching = CursorUtil.getColumnIndexOrThrow(_cursor, "leaching");
      final int _cursorIndexOfSeeding = CursorUtil.getColumnIndexOrThrow(_cursor, "seeding");
      final int _cursorIndexOfDeleting = CursorUtil.getColumnIndexOrThrow(_cursor, "deleting");
      final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileInfo _item;
        final long _tmpParent;
        _tmpParent = _cursor.getLong(_cursorIndexOfParent);
        _item = new FileInfo(_tmpParent);
        final long _tmpIdx;
        _tmpIdx = _cursor.getLong(_cursorIndexOfIdx);
        _item.setIdx(_tmpIdx);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _item.setLastModified(_tmpLastModified);
        final ContentId _tmpCid;
        final byte[] _tmp;
        if (_cursor.isNull(_cursorIndexOfCid)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(_cursorIndexOfCid);
        }
        _tmpCid = FileInfo.fromBytes(_tmp);
        _item.setCid(_tmpCid);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        _item.setMimeType(_tmpMimeType);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        _item.setUri(_tmpUri);
        final String _tmpWork;
        if (_cursor.isNull(_cursorIndexOfWork)) {
          _tmpWork = null;
        } else {
          _tmpWork = _cursor.getString(_cursorIndexOfWork);
        }
        _item.setWork(_tmpWork);
        final boolean _tmpLeaching;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfLeaching);
        _tmpLeaching = _tmp_1 != 0;
        _item.setLeaching(_tmpLeaching);
        final boolean _tmpSeeding;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSeeding);
        _tmpSeeding = _tmp_2 != 0;
        _item.setSeeding(_tmpSeeding);
        final boolean _tmpDeleting;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleting);
        _tmpDeleting = _tmp_3 != 0;
        _item.setDeleting(_tmpDeleting);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileInfo> getSeedingRoots() {
    // parent = 0 picks top-level rows, which also need seeding set and deleting clear. No value is
    // bound, hence the argument count of 0.
    final String _sql = "SELECT * FROM FileInfo WHERE parent = 0 AND deleting = 0 AND seeding = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfParent = CursorUtil.getColumnIndexOrThrow(_cursor, "parent");
      final int _cursorIndexOfIdx = CursorUtil.getColumnIndexOrThrow(_cursor, "idx");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
      final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfWork = CursorUtil.getColumnIndexOrThrow(_cursor, "work");
      final int _cursorIndexOfLeaching = CursorUtil.getColumnIndexOrThrow(_cursor, "leaching");
      final int _cursorIndexOfSeeding = CursorUtil.getColumnIndexOrThrow(_cursor, "seeding");
      final int _cursorIndexOfDeleting = CursorUtil.getColumnIndexOrThrow(_cursor, "deleting");
      final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileInfo _item;
        final long _tmpParent;
        _tmpParent = _cursor.getLong(_cursorIndexOfParent);
        _item = new FileInfo(_tmpParent);
        final long _tmpIdx;
        _tmpIdx = _cursor.getLong(_cursorIndexOfIdx);
        _item.setIdx(_tmpIdx);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _item.setLastModified(_tmpLastModified);
        final ContentId _tmpCid;
        final byte[] _tmp;
        if (_cursor.isNull(_cursorIndexOfCid)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(_cursorIndexOfCid);
        }
        _tmpCid = FileInfo.fromBytes(_tmp);
        _item.setCid(_tmpCid);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        _item.setMimeType(_tmpMimeType);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpUri;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmpUri = null;
        } else {
          _tmpUri = _cursor.getString(_cursorIndexOfUri);
        }
        _item.setUri(_tmpUri);
        final String _tmpWork;
        if (_cursor.isNull(_cursorIndexOfWork)) {
          _tmpWork = null;
        } else {
          _tmpWork = _cursor.getString(_cursorIndexOfWork);
        }
        _item.setWork(_tmpWork);
        final boolean _tmpLeaching;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfLeaching);
        _tmpLeaching = _tmp_1 != 0;
        _item.setLeaching(_tmpLeaching);
        final boolean _tmpSeeding;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSeeding);
        _tmpSeeding = _tmp_2 != 0;
        _item.setSeeding(_tmpSeeding);
        final boolean _tmpDeleting;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleting);
        _tmpDeleting = _tmp_3 != 0;
        _item.setDeleting(_tmpDeleting);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
