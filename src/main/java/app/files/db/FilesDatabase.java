/*
 * Declares the single-table Room database of FileInfo rows, schema version 1, and hands out a DAO
 * bound to it.
 */
package app.files.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The Room database of the file index. Room generates FilesDatabase_Impl; the DAO is the
 * hand-written FileInfoDaoImpl.
 */
@Database(entities = {FileInfo.class}, version = 1, exportSchema = false)
public abstract class FilesDatabase extends RoomDatabase {
  // Builds a new FileInfoDaoImpl on every call instead of caching one.
  public FileInfoDao fileInfoDao() {
    return new FileInfoDaoImpl(this);
  }
}
