package app.files.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import m0.f_2;
import m0.g_2;
import m0.l_2;
import m0.m_2;

import multiaddr.ContentId;

import o0.b_2;
import o0.c_2;

/**
 * Room DAO for the FileInfo table. Each SQL string is set up once in the constructor. Each method
 * binds its own parameters by 1-based index, and those indices must follow the placeholder order
 * in its SQL.
 */
public final class FileInfoDaoImpl implements FileInfoDao {
  private final RoomDatabase database;

  private final g_2<FileInfo> insertionAdapter;

  private final f_2<FileInfo> deletionAdapter;

  private final m_2 markLeachingStatement;

  private final m_2 unmarkLeachingStatement;

  private final m_2 markDeletingStatement;

  private final m_2 unmarkDeletingStatement;

  private final m_2 updateStatsStatement;

  private final m_2 updateNameStatement;

  private final m_2 markSeedingStatement;

  private final m_2 updateCidAndSeedingStatement;

  private final m_2 updateWorkStatement;

  private final m_2 clearWorkStatement;

  private final m_2 updateUriStatement;

  public FileInfoDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new g_2<FileInfo>(__db) {
      @Override
      public String d() {
        // An idx of 0 goes through nullif and is stored as NULL, so 0 is never written as a key
        // value. A row that clashes on a key is replaced under OR REPLACE rather than rejected.
        // The column list and the twelve placeholders must stay in the same order as bind indices
        // 1 to 12 below.
        return "INSERT OR REPLACE INTO `FileInfo` (`parent`,`idx`,`lastModified`,`cid`,`size`,`mimeType`,`name`,`uri`,`work`,`leaching`,`seeding`,`deleting`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(q0.m_2 stmt, FileInfo value) {
        stmt.u(1, value.getParent());
        stmt.u(2, value.getIdx());
        stmt.u(3, value.getLastModified());
        final byte[] _tmp;
        // cid is stored as the bytes from FileInfo.toBytes. A null result binds NULL instead of a
        // blob.
        _tmp = FileInfo.toBytes(value.getCid());
        if (_tmp == null) {
          stmt.l(4);
        } else {
          stmt.z(4, _tmp);
        }
        stmt.u(5, value.getSize());
        if (value.getMimeType() == null) {
          stmt.l(6);
        } else {
          stmt.h(6, value.getMimeType());
        }
        if (value.getName() == null) {
          stmt.l(7);
        } else {
          stmt.h(7, value.getName());
        }
        if (value.getUri() == null) {
          stmt.l(8);
        } else {
          stmt.h(8, value.getUri());
        }
        if (value.getWork() == null) {
          stmt.l(9);
        } else {
          stmt.h(9, value.getWork());
        }
        final int _tmp_1;
        // Booleans are stored as 1 or 0. The readers below map any non-zero value back to true.
        _tmp_1 = value.isLeaching() ? 1 : 0;
        stmt.u(10, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isSeeding() ? 1 : 0;
        stmt.u(11, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDeleting() ? 1 : 0;
        stmt.u(12, _tmp_3);
      }
    };
    this.deletionAdapter = new f_2<FileInfo>(__db) {
      @Override
      public String d() {
        // Only the idx of the passed FileInfo is used, so its other fields need not match the
        // stored row.
        return "DELETE FROM `FileInfo` WHERE `idx` = ?";
      }

      @Override
      public void g(q0.m_2 stmt, FileInfo value) {
        stmt.u(1, value.getIdx());
      }
    };
    this.markLeachingStatement = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE FileInfo SET leaching = 1 WHERE idx = ?";
        return _query;
      }
    };
    this.unmarkLeachingStatement = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE FileInfo SET leaching = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.markDeletingStatement = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE FileInfo SET deleting = 1 WHERE idx = ?";
        return _query;
      }
    };
    this.unmarkDeletingStatement = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE FileInfo SET deleting = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.updateStatsStatement = new m_2(__db) {
      @Override
      public String d() {
        // The placeholders are, in order, cid, size, lastModified and idx. updateStats binds 1 to
        // 4 in that same order.
        final String _query = "UPDATE FileInfo SET cid =?, size = ?, lastModified =?  WHERE idx = ?";
        return _query;
      }
    };
    this.updateNameStatement = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE FileInfo SET name =? WHERE idx = ?";
        return _query;
      }
    };
    this.markSeedingStatement = new m_2(__db) {
      @Override
      public String d() {
        // Seeding is set and leaching cleared in one UPDATE, so the row moves from leaching to
        // seeding in a single write.
        final String _query = "UPDATE FileInfo SET seeding = 1, leaching = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.updateCidAndSeedingStatement = new m_2(__db) {
      @Override
      public String d() {
        // This is the same switch as markSeeding, with the new cid written in the same statement.
        final String _query = "UPDATE FileInfo SET cid =?, seeding = 1, leaching = 0 WHERE idx = ?";
        return _query;
      }
    };
    this.updateWorkStatement = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE FileInfo SET work = ? WHERE idx = ?";
        return _query;
      }
    };
    this.clearWorkStatement = new m_2(__db) {
      @Override
      public String d() {
        // This leaves the same state as updateWork with a null work.
        final String _query = "UPDATE FileInfo SET work = null WHERE idx = ?";
        return _query;
      }
    };
    this.updateUriStatement = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "UPDATE FileInfo SET uri =? WHERE idx = ?";
        return _query;
      }
    };
  }

  /**
   * The cid column is converted inline with FileInfo.toBytes and fromBytes, so no converter
   * classes are listed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final FileInfo file) {
    this.database.d();
    this.database.e();
    try {
      long _result = this.insertionAdapter.i(file);
      this.database.D();
      return _result;
    } finally {
      this.database.j();
    }
  }

  @Override
  public void delete(final FileInfo file) {
    this.database.d();
    this.database.e();
    try {
      this.deletionAdapter.h(file);
      this.database.D();
    } finally {
      this.database.j();
    }
  }

  @Override
  public void markLeaching(final long  idx) {
    this.database.d();
    final q0.m_2 _stmt = this.markLeachingStatement.a();
    _stmt.u(1, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.markLeachingStatement.f(_stmt);
    }
  }

  @Override
  public void unmarkLeaching(final long  idx) {
    this.database.d();
    final q0.m_2 _stmt = this.unmarkLeachingStatement.a();
    _stmt.u(1, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.unmarkLeachingStatement.f(_stmt);
    }
  }

  @Override
  public void markDeleting(final long  idx) {
    this.database.d();
    final q0.m_2 _stmt = this.markDeletingStatement.a();
    _stmt.u(1, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.markDeletingStatement.f(_stmt);
    }
  }

  @Override
  public void unmarkDeleting(final long  idx) {
    this.database.d();
    final q0.m_2 _stmt = this.unmarkDeletingStatement.a();
    _stmt.u(1, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.unmarkDeletingStatement.f(_stmt);
    }
  }

  @Override
  public void updateStats(final long  idx, final ContentId cid, final long size,
      final long lastModified) {
    this.database.d();
    final q0.m_2 _stmt = this.updateStatsStatement.a();
    final byte[] _tmp;
    _tmp = FileInfo.toBytes(cid);
    if (_tmp == null) {
      _stmt.l(1);
    } else {
      _stmt.z(1, _tmp);
    }
    _stmt.u(2, size);
    _stmt.u(3, lastModified);
    _stmt.u(4, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.updateStatsStatement.f(_stmt);
    }
  }

  @Override
  public void updateName(final long  idx, final String name) {
    this.database.d();
    final q0.m_2 _stmt = this.updateNameStatement.a();
    if (name == null) {
      _stmt.l(1);
    } else {
      _stmt.h(1, name);
    }
    _stmt.u(2, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.updateNameStatement.f(_stmt);
    }
  }

  @Override
  public void updateUri(final long  idx, final String uri) {
    this.database.d();
    final q0.m_2 _stmt = this.updateUriStatement.a();
    if (uri == null) {
      _stmt.l(1);
    } else {
      _stmt.h(1, uri);
    }
    _stmt.u(2, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.updateUriStatement.f(_stmt);
    }
  }

  @Override
  public void updateWork(final long  idx, final String work) {
    this.database.d();
    final q0.m_2 _stmt = this.updateWorkStatement.a();
    if (work == null) {
      _stmt.l(1);
    } else {
      _stmt.h(1, work);
    }
    _stmt.u(2, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.updateWorkStatement.f(_stmt);
    }
  }

  @Override
  public void clearWork(final long  idx) {
    this.database.d();
    final q0.m_2 _stmt = this.clearWorkStatement.a();
    _stmt.u(1, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.clearWorkStatement.f(_stmt);
    }
  }

  @Override
  public void markSeeding(final long  idx) {
    this.database.d();
    final q0.m_2 _stmt = this.markSeedingStatement.a();
    _stmt.u(1, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.markSeedingStatement.f(_stmt);
    }
  }

  @Override
  public void updateCidAndSeeding(final long  idx, final ContentId cid) {
    this.database.d();
    final q0.m_2 _stmt = this.updateCidAndSeedingStatement.a();
    final byte[] _tmp;
    _tmp = FileInfo.toBytes(cid);
    if (_tmp == null) {
      _stmt.l(1);
    } else {
      _stmt.z(1, _tmp);
    }
    _stmt.u(2, idx);
    this.database.e();
    try {
      _stmt.j();
      this.database.D();
    } finally {
      this.database.j();
      this.updateCidAndSeedingStatement.f(_stmt);
    }
  }

  @Override
  public int countByCid(final ContentId cid) {
    // A cid that converts to null is bound as NULL. Since "cid = NULL" is never true in SQL, the
    // count is then 0, even when rows hold a NULL cid.
    final String _sql = "SELECT COUNT(idx) FROM FileInfo WHERE cid =?";
    final l_2 _statement = l_2.e(_sql, 1);
    int _argIndex = 1;
    final byte[] _tmp;
    _tmp = FileInfo.toBytes(cid);
    if (_tmp == null) {
      _statement.l(_argIndex);
    } else {
      _statement.z(_argIndex, _tmp);
    }
    this.database.d();
    final Cursor _cursor = c_2.b(this.database, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed in finally, so it is closed even when reading a column throws.
      _cursor.close();
      _statement.t();
    }
  }

  @Override
  public String getName(final long  idx) {
    final String _sql = "SELECT name FROM FileInfo WHERE idx = ?";
    final l_2 _statement = l_2.e(_sql, 1);
    int _argIndex = 1;
    _statement.u(_argIndex, idx);
    this.database.d();
    final Cursor _cursor = c_2.b(this.database, _statement, false, null);
    try {
      final String _result;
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
      _statement.t();
    }
  }

  @Override
  public ContentId getCid(final long  idx) {
    final String _sql = "SELECT cid FROM FileInfo WHERE idx = ?";
    final l_2 _statement = l_2.e(_sql, 1);
    int _argIndex = 1;
    _statement.u(_argIndex, idx);
    this.database.d();
    final Cursor _cursor = c_2.b(this.database, _statement, false, null);
    try {
      final ContentId _result;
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
      _statement.t();
    }
  }

  @Override
  public FileInfo getById(final long  idx) {
    final String _sql = "SELECT * FROM FileInfo WHERE idx =?";
    final l_2 _statement = l_2.e(_sql, 1);
    int _argIndex = 1;
    _statement.u(_argIndex, idx);
    this.database.d();
    final Cursor _cursor = c_2.b(this.database, _statement, false, null);
    try {
      // Columns are looked up by name, so the mapping does not depend on column order in the table
      // or in SELECT *.
      final int _cursorIndexOfParent = b_2.d(_cursor, "parent");
      final int _cursorIndexOfIdx = b_2.d(_cursor, "idx");
      final int _cursorIndexOfLastModified = b_2.d(_cursor, "lastModified");
      final int _cursorIndexOfCid = b_2.d(_cursor, "cid");
      final int _cursorIndexOfSize = b_2.d(_cursor, "size");
      final int _cursorIndexOfMimeType = b_2.d(_cursor, "mimeType");
      final int _cursorIndexOfName = b_2.d(_cursor, "name");
      final int _cursorIndexOfUri = b_2.d(_cursor, "uri");
      final int _cursorIndexOfWork = b_2.d(_cursor, "work");
      final int _cursorIndexOfLeaching = b_2.d(_cursor, "leaching");
      final int _cursorIndexOfSeeding = b_2.d(_cursor, "seeding");
      final int _cursorIndexOfDeleting = b_2.d(_cursor, "deleting");
      final FileInfo _result;
      if (_cursor.moveToFirst()) {
        final long _tmpParent;
        _tmpParent = _cursor.getLong(_cursorIndexOfParent);
        // parent is passed through the constructor; every other field is set through its setter
        // afterwards.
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
      _statement.t();
    }
  }

  @Override
  public List<FileInfo> getChildren(final long  parent) {
    // Rows flagged deleting are hidden from this listing but stay in the table until delete
    // removes them. There is no ORDER BY, so callers must not rely on the order of the list.
    final String _sql = "SELECT * FROM FileInfo WHERE parent =? AND deleting = 0";
    final l_2 _statement = l_2.e(_sql, 1);
    int _argIndex = 1;
    _statement.u(_argIndex, parent);
    this.database.d();
    final Cursor _cursor = c_2.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfParent = b_2.d(_cursor, "parent");
      final int _cursorIndexOfIdx = b_2.d(_cursor, "idx");
      final int _cursorIndexOfLastModified = b_2.d(_cursor, "lastModified");
      final int _cursorIndexOfCid = b_2.d(_cursor, "cid");
      final int _cursorIndexOfSize = b_2.d(_cursor, "size");
      final int _cursorIndexOfMimeType = b_2.d(_cursor, "mimeType");
      final int _cursorIndexOfName = b_2.d(_cursor, "name");
      final int _cursorIndexOfUri = b_2.d(_cursor, "uri");
      final int _cursorIndexOfWork = b_2.d(_cursor, "work");
      final int _cursorIndexOfLeaching = b_2.d(_cursor, "leaching");
      final int _cursorIndexOfSeeding = b_2.d(_cursor, "seeding");
      final int _cursorIndexOfDeleting = b_2.d(_cursor, "deleting");
      // The list is sized to the row count, so it does not grow while rows are added.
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
      _statement.t();
    }
  }

  @Override
  public LiveData<List<FileInfo>> searchChildren(final long  parent, final String search) {
    // The search string is bound exactly as given and no wildcards are added, so callers must
    // supply % or _ for a partial match. A null search, or a row with a NULL name, never satisfies
    // LIKE, so those rows are left out. Rows come back newest lastModified first.
    final String _sql = "SELECT * FROM FileInfo WHERE parent =? AND deleting = 0 AND name LIKE ? ORDER BY lastModified DESC";
    final l_2 _statement = l_2.e(_sql, 2);
    int _argIndex = 1;
    _statement.u(_argIndex, parent);
    _argIndex = 2;
    if (search == null) {
      _statement.l(_argIndex);
    } else {
      _statement.h(_argIndex, search);
    }
    // Both parameters are bound once, before the callable is built, so every run of call() uses
    // this parent and this search. Another search needs another call.
    return this.database.m().e(new String[]{"FileInfo"}, false, new Callable<List<FileInfo>>() {
      @Override
      public List<FileInfo> call() {
        final Cursor _cursor = c_2.b(FileInfoDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfParent = b_2.d(_cursor, "parent");
          final int _cursorIndexOfIdx = b_2.d(_cursor, "idx");
          final int _cursorIndexOfLastModified = b_2.d(_cursor, "lastModified");
          final int _cursorIndexOfCid = b_2.d(_cursor, "cid");
          final int _cursorIndexOfSize = b_2.d(_cursor, "size");
          final int _cursorIndexOfMimeType = b_2.d(_cursor, "mimeType");
          final int _cursorIndexOfName = b_2.d(_cursor, "name");
          final int _cursorIndexOfUri = b_2.d(_cursor, "uri");
          final int _cursorIndexOfWork = b_2.d(_cursor, "work");
          final int _cursorIndexOfLeaching = b_2.d(_cursor, "leaching");
          final int _cursorIndexOfSeeding = b_2.d(_cursor, "seeding");
          final int _cursorIndexOfDeleting = b_2.d(_cursor, "deleting");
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
        }
      }

      // The query is reused on every refresh, so it is only released once this callable is collected.
      @Override
      protected void finalize() {
        _statement.t();
      }
    });
  }

  @Override
  public List<FileInfo> getDeletedBefore(final long  time) {
    // The comparison is strict, so a row whose lastModified equals time is not returned.
    // markDeleting only sets the flag, so lastModified here is the value last written by insert or
    // updateStats, not the time the row was marked.
    final String _sql = "SELECT * FROM FileInfo WHERE deleting = 1 AND lastModified < ?";
    final l_2 _statement = l_2.e(_sql, 1);
    int _argIndex = 1;
    _statement.u(_argIndex, time);
    this.database.d();
    final Cursor _cursor = c_2.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfParent = b_2.d(_cursor, "parent");
      final int _cursorIndexOfIdx = b_2.d(_cursor, "idx");
      final int _cursorIndexOfLastModified = b_2.d(_cursor, "lastModified");
      final int _cursorIndexOfCid = b_2.d(_cursor, "cid");
      final int _cursorIndexOfSize = b_2.d(_cursor, "size");
      final int _cursorIndexOfMimeType = b_2.d(_cursor, "mimeType");
      final int _cursorIndexOfName = b_2.d(_cursor, "name");
      final int _cursorIndexOfUri = b_2.d(_cursor, "uri");
      final int _cursorIndexOfWork = b_2.d(_cursor, "work");
      final int _cursorIndexOfLeaching = b_2.d(_cursor, "leaching");
      final int _cursorIndexOfSeeding = b_2.d(_cursor, "seeding");
      final int _cursorIndexOfDeleting = b_2.d(_cursor, "deleting");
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
      _statement.t();
    }
  }

  @Override
  public List<FileInfo> getSeedingRoots() {
    // Returns only top-level rows (parent 0) that are seeding and not flagged deleting. Their
    // children are not included.
    final String _sql = "SELECT * FROM FileInfo WHERE parent = 0 AND deleting = 0 AND seeding = 1";
    final l_2 _statement = l_2.e(_sql, 0);
    this.database.d();
    final Cursor _cursor = c_2.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfParent = b_2.d(_cursor, "parent");
      final int _cursorIndexOfIdx = b_2.d(_cursor, "idx");
      final int _cursorIndexOfLastModified = b_2.d(_cursor, "lastModified");
      final int _cursorIndexOfCid = b_2.d(_cursor, "cid");
      final int _cursorIndexOfSize = b_2.d(_cursor, "size");
      final int _cursorIndexOfMimeType = b_2.d(_cursor, "mimeType");
      final int _cursorIndexOfName = b_2.d(_cursor, "name");
      final int _cursorIndexOfUri = b_2.d(_cursor, "uri");
      final int _cursorIndexOfWork = b_2.d(_cursor, "work");
      final int _cursorIndexOfLeaching = b_2.d(_cursor, "leaching");
      final int _cursorIndexOfSeeding = b_2.d(_cursor, "seeding");
      final int _cursorIndexOfDeleting = b_2.d(_cursor, "deleting");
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
      _statement.t();
    }
  }
}
