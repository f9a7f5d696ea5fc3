package net.fennetro.client.filecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A bounded cache directory evicts its least recently modified files into the next directory. */
public class FileStorageManagerTest {

  @Test
  public void fullCacheMovesOldestFileToBackupDirectory() throws Exception {
    File root = Files.createTempDirectory("filecache").toFile();
    FileDirectoryManager cache = new FileDirectoryManager(new File(root, "cache"), DirectoryTypeEnum.CACHE, 250);
    FileDirectoryManager external = new FileDirectoryManager(new File(root, "ext"), DirectoryTypeEnum.CACHE_EXTERNAL, 10000);
    FileStorageManager storage = new FileStorageManager("test", new FileDirectoryManager[] { cache, external }, true);

    byte[] hundred = new byte[100];
    assertTrue(storage.writeFile("a.txt", hundred).isOk());
    new File(root, "cache/a.txt").setLastModified(1000000000000L);
    assertTrue(storage.writeFile("b.txt", hundred).isOk());
    new File(root, "cache/b.txt").setLastModified(1000000001000L);
    FileDetails c = storage.writeFile("c.txt", hundred);
    assertEquals(new File(root, "cache/c.txt").getAbsolutePath(), c.getAbsoluteFileName());

    // a.txt was the oldest and went to the external directory
    assertFalse(cache.hasReadableFile("a.txt", FileNameMatchEnum.EXACT));
    assertTrue(external.hasReadableFile("a.txt", FileNameMatchEnum.EXACT));
    assertArrayEquals(hundred, storage.readFile("a", FileNameMatchEnum.STARTSWITH).getContent());
    assertTrue(storage.hasReadableFile("b.txt", FileNameMatchEnum.EXACT));

    // a file bigger than the cache gets its handle in the external directory
    FileDetails big = storage.getFileHandle("big.bin", 1000);
    assertTrue(big.isOk());
    assertEquals(new File(root, "ext/big.bin").getAbsolutePath(), big.getAbsoluteFileName());

    assertTrue(storage.delete(".txt", FileNameMatchEnum.ENDSWITH));
    assertTrue(storage.readFile("b.txt", FileNameMatchEnum.EXACT).hasError());
  }

  @Test
  public void rewrittenFileIsCountedOnce() throws Exception {
    File root = Files.createTempDirectory("filecache").toFile();
    FileDirectoryManager cache = new FileDirectoryManager(new File(root, "cache"), DirectoryTypeEnum.CACHE, 250);
    byte[] hundred = new byte[100];
    cache.writeFile(new FileDetails("a.txt", hundred));
    cache.writeFile(new FileDetails("a.txt", hundred));
    cache.writeFile(new FileDetails("b.txt", hundred));
    assertTrue(cache.hasReadableFile("a.txt", FileNameMatchEnum.EXACT));
  }

  @Test
  public void ramStorageKeepsFilesUntilDeleted() {
    RamStorageManager ram = new RamStorageManager("ram");
    ram.writeFile("note", "hello");
    assertEquals("hello", ram.readFile("note", FileNameMatchEnum.EXACT).getContentStr());
    assertTrue(ram.delete("note", FileNameMatchEnum.EXACT));
    assertTrue(ram.readFile("note", FileNameMatchEnum.EXACT).hasError());
  }
}
