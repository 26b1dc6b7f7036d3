/*
 * Lists the reads and writes the file index needs on FileInfo rows. Most are keyed by a row's idx;
 * the rest look rows up by parent, content id, time or seeding state. searchChildren alone returns
 * an observable LiveData; every other read returns its result directly to the caller.
 */
package app.files.db;

import androidx.lifecycle.LiveData;

import java.util.List;

import multiaddr.ContentId;

/**
 * The queries on the FileInfo table; FileInfoDaoImpl runs them on a Room database.
 */
public interface FileInfoDao {
  long insert(FileInfo file);

  void delete(FileInfo file);

  void markLeaching(long idx);

  void unmarkLeaching(long idx);

  void markDeleting(long idx);

  void unmarkDeleting(long idx);

  void updateStats(long idx, ContentId cid, long size, long lastModified);

  void updateName(long idx, String name);

  void updateUri(long idx, String uri);

  void updateWork(long idx, String work);

  void clearWork(long idx);

  void markSeeding(long idx);

  void updateCidAndSeeding(long idx, ContentId cid);

  int countByCid(ContentId cid);

  String getName(long idx);

  ContentId getCid(long idx);

  FileInfo getById(long idx);

  List<FileInfo> getChildren(long parent);

  LiveData<List<FileInfo>> searchChildren(long parent, String search);

  List<FileInfo> getDeletedBefore(long time);

  List<FileInfo> getSeedingRoots();
}
