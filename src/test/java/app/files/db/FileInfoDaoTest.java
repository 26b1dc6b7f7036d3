/*
 * Runs FileInfoDao against an in-memory Room FilesDatabase under Robolectric, with a fresh
 * database for each test. Direct executors run queries and transactions on the calling thread.
 * LiveData from searchChildren is observed forever into a list, which is read after idling the
 * main looper. The tests follow a file through leaching, seeding, renaming and deleting, check how
 * inserts assign or reuse ids, and pin the search pattern, the deletion cutoff and which files
 * count as seeding roots.
 */
package app.files.db;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import multiaddr.ContentId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileInfoDaoTest {
  private static final ContentId CID = new ContentId(new byte[] {1, 2, 3});

  private FilesDatabase db;

  private FileInfoDao dao;

  @Before
  public void open() {
    // Allowing main-thread queries together with the Runnable::run executors makes each DAO call
    // finish before the next assertion.
    db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), FilesDatabase.class)
        .allowMainThreadQueries().setQueryExecutor(Runnable::run)
        .setTransactionExecutor(Runnable::run).build();
    dao = db.fileInfoDao();
  }

  @After
  public void close() {
    db.close();
  }

  private long insert(long parent, long idx, String name, long lastModified, ContentId cid) {
    FileInfo file = new FileInfo(parent);
    file.setIdx(idx);
    file.setName(name);
    file.setLastModified(lastModified);
    file.setCid(cid);
    return dao.insert(file);
  }

  private static List<String> names(List<FileInfo> files) {
    List<String> names = new ArrayList<>();
    for (FileInfo file : files) {
      names.add(file.getName());
    }
    return names;
  }

  private static List<String> latest(List<List<FileInfo>> seen) {
    // Idling the main looper delivers pending LiveData updates before the last list received is
    // read.
    shadowOf(getMainLooper()).idle();
    return names(seen.get(seen.size() - 1));
  }

  @Test
  public void fileLife() {
    long a = insert(9, 0, "a", 1, null);
    long b = insert(9, 0, "b", 2, null);
    List<List<FileInfo>> seen = new ArrayList<>();
    dao.searchChildren(9, "%").observeForever(seen::add);
    assertEquals(List.of("b", "a"), latest(seen));

    dao.markLeaching(a);
    assertTrue(dao.getById(a).isLeaching());
    dao.markSeeding(a);
    FileInfo file = dao.getById(a);
    assertTrue(file.isSeeding());
    assertFalse(file.isLeaching());

    dao.updateStats(a, CID, 10, 3);
    dao.updateName(a, "c");
    file = dao.getById(a);
    assertEquals(CID, file.getCid());
    assertEquals(10, file.getSize());
    assertEquals("c", dao.getName(a));
    assertEquals(List.of("c", "b"), latest(seen));
    // Both children still count here because neither has been marked deleting yet.
    assertEquals(2, dao.getChildren(9).size());

    dao.markDeleting(b);
    // Once b is marked deleting, getChildren leaves it out, while getDeletedBefore(3) finds it
    // through its lastModified of 2.
    assertEquals(List.of("c"), names(dao.getChildren(9)));
    List<FileInfo> deleted = dao.getDeletedBefore(3);
    assertEquals(List.of("b"), names(deleted));
    // delete removes the row itself, so getById then returns null.
    dao.delete(deleted.get(0));
    assertNull(dao.getById(b));
  }

  @Test
  public void insertRules() {
    long a = insert(1, 0, "a", 0, null);
    long b = insert(1, 0, "b", 0, CID);
    assertNotEquals(a, b);
    // An idx of 0 lets the database pick a new id. Passing b's own id returns b again and
    // overwrites that row, so the children are a and b2 rather than three files.
    assertEquals(b, insert(1, b, "b2", 0, CID));
    assertEquals(Set.of("a", "b2"), new HashSet<>(names(dao.getChildren(1))));

    // a's NULL cid is stored as NULL and never equals a NULL parameter
    assertNull(dao.getCid(a));
    assertEquals(0, dao.countByCid(null));
    assertEquals(1, dao.countByCid(CID));
  }

  @Test
  public void queryRules() {
    insert(1, 0, "ab", 0, null);
    insert(1, 0, "abc", 0, null);
    List<List<FileInfo>> seen = new ArrayList<>();
    // The pattern gets no implicit wildcards: "%" matched every child above, and "ab" matches only
    // the name ab, not abc.
    dao.searchChildren(1, "ab").observeForever(seen::add);
    assertEquals(List.of("ab"), latest(seen));

    long old = insert(0, 0, "old", 5, null);
    dao.markDeleting(old);
    // A file marked deleting with lastModified 5 is not returned for cutoff 5, so the comparison
    // is strict.
    assertTrue(dao.getDeletedBefore(5).isEmpty());

    long root = insert(0, 0, "root", 0, null);
    long child = insert(root, 0, "child", 0, null);
    insert(0, 0, "plain", 0, null);
    dao.markSeeding(root);
    dao.markSeeding(child);
    dao.markSeeding(old);
    // Three files are seeding. The child is left out because its parent is root, old because it is
    // marked deleting, and plain was never seeding.
    assertEquals(List.of("root"), names(dao.getSeedingRoots()));
  }
}
