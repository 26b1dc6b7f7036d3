/*
 * A Room entity row for one indexed file or folder: its parent row, content id, size, MIME type,
 * name, URI, a work value and three state flags. The class is also its own Room type converter: a
 * ContentId is stored as its byte form and rebuilt on read, and null maps to null both ways. The
 * parent is fixed when the object is made. Every other column has a setter, so Room and callers
 * fill a row after construction.
 */
package app.files.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import multiaddr.ContentId;

/**
 * One file (or folder) of the index. A parent of 0 marks a top-level row; idx is assigned by the
 * database when a row is inserted with idx 0.
 */
@Entity
@TypeConverters(FileInfo.class)
public class FileInfo {
  /**
   * Only the constructor sets this, so moving a row to another parent means building a new
   * FileInfo.
   */
  private final long parent;

  /**
   * Stays 0 on a new row so that the database assigns the key when the row is inserted.
   */
  @PrimaryKey(autoGenerate = true)
  private long idx;

  private long lastModified;

  /**
   * Kept in the table as the byte array produced by toBytes below.
   */
  private ContentId cid;

  private long size;

  private String mimeType;

  private String name;

  private String uri;

  private String work;

  private boolean leaching;

  private boolean seeding;

  private boolean deleting;

  public FileInfo(long parent) {
    this.parent = parent;
  }

  /**
   * Room writes a ContentId column through this. A null id becomes a null column rather than an
   * empty array.
   */
  @TypeConverter
  public static byte[] toBytes(ContentId cid) {
    return cid == null ? null : cid.toBytes();
  }

  /**
   * The reverse of toBytes: a null column reads back as a null id, and any other bytes are wrapped
   * in a new ContentId.
   */
  @TypeConverter
  public static ContentId fromBytes(byte[] bytes) {
    return bytes == null ? null : new ContentId(bytes);
  }

  public long getParent() {
    return parent;
  }

  public long getIdx() {
    return idx;
  }

  public void setIdx(long idx) {
    this.idx = idx;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public ContentId getCid() {
    return cid;
  }

  public void setCid(ContentId cid) {
    this.cid = cid;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getWork() {
    return work;
  }

  public void setWork(String work) {
    this.work = work;
  }

  public boolean isLeaching() {
    return leaching;
  }

  public void setLeaching(boolean leaching) {
    this.leaching = leaching;
  }

  public boolean isSeeding() {
    return seeding;
  }

  public void setSeeding(boolean seeding) {
    this.seeding = seeding;
  }

  public boolean isDeleting() {
    return deleting;
  }

  public void setDeleting(boolean deleting) {
    this.deleting = deleting;
  }
}
