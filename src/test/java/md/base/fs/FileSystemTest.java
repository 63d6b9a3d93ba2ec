/*
 * JUnit checks of the FileSystem implementations that FileSystemFactory builds: the plain local
 * store, the large-scale local store that takes only MD5-based keys and nests files three folders
 * deep, the HTTP store against in-process WebDfsServer instances, and BackupFileSystem over two
 * members. Each test takes fresh folders from the TemporaryFolder rule, and tests that start
 * servers stop them in finally so a failed assertion leaves no port open. The boolean passed to
 * put is the replace switch: false keeps an existing file, true overwrites it.
 */
package md.base.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;

import md.base.fs.utils.HttpException;
import md.base.fs.utils.Misc;
import md.base.storage.test.TestCase;
import md.stub.WebDfsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String folder() throws Exception {
		// The trailing slash matters because the tests build file paths by appending the key
		// directly to the folder.
		return tmp.newFolder().getPath() + "/";
	}

	private static void assertHttpCode(int code, Exception ex) {
		// The type is asserted first, so a different exception fails with its own text instead of
		// a ClassCastException on the cast below.
		assertTrue(ex.toString(), ex instanceof HttpException);
		assertEquals(code, ((HttpException) ex).getCode());
	}

	@Test
	public void localFileSystemStoresUnderItsFolder() throws Exception {
		String base = folder();
		FileSystem fs = FileSystemFactory.createLocalFileSystem(base);
		assertTrue(fs.put("a.txt", "one".getBytes(), false));
		assertTrue(new File(base + "a.txt").exists());
		// Without replace, a put on an existing file returns false and leaves the old contents, as
		// the next get confirms.
		assertFalse(fs.put("a.txt", "two".getBytes(), false));
		assertArrayEquals("one".getBytes(), fs.get("a.txt"));
		assertTrue(fs.put("a.txt", "two".getBytes(), true));
		assertArrayEquals("two".getBytes(), fs.get("a.txt"));
		fs.delete("a.txt");
		assertFalse(new File(base + "a.txt").exists());
	}

	@Test
	public void localFileSystemReportsBadKeysAndMissingFiles() throws Exception {
		FileSystem fs = FileSystemFactory.createLocalFileSystem(folder());
		// Both separator styles are tried, so '..' must be refused whether the path uses / or \.
		for (String key : new String[] { "../a.txt", "x\\..\\a.txt" }) {
			try {
				fs.put(key, "one".getBytes(), true);
				fail("'..' is refused in " + key);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			fs.get("missing.txt");
			fail("a missing file is reported");
		} catch (FileNotFoundException expected) {
		}
		try {
			fs.delete("missing.txt");
			fail("a missing file is reported");
		} catch (FileNotFoundException expected) {
		}
		try {
			// The none folder is never created, so building a store on it must fail at once rather
			// than at the first put.
			FileSystemFactory.createLocalFileSystem(tmp.getRoot().getPath() + "/none/");
			fail("a missing base folder is reported");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void largeScaleFileSystemFilesMd5KeysInThreeLevels() throws Exception {
		String base = folder();
		FileSystem fs = FileSystemFactory.createLargeScaleLocalFileSystem(base);
		// Misc.MD5 yields lowercase hex, and the second key comes from TestCase.RandomMd5; both
		// must be accepted, stored and read back.
		String key = Misc.MD5("http://blog.example/entry/1");
		String upper = TestCase.RandomMd5();
		assertTrue(fs.put(key, "lower".getBytes(), false));
		assertTrue(fs.put(upper, "upper".getBytes(), false));
		// The file lies under three folders made of the key's first three two-character slices: a
		// key starting ab12cd is stored at base/ab/12/cd/ followed by the full key.
		assertTrue(new File(base + key.substring(0, 2) + "/" + key.substring(2, 4) + "/" + key.substring(4, 6) + "/" + key).exists());
		assertArrayEquals("lower".getBytes(), fs.get(key));
		assertArrayEquals("upper".getBytes(), fs.get(upper));
		fs.delete(key);
		try {
			fs.get(key);
			fail("a deleted file is reported");
		} catch (FileNotFoundException expected) {
		}
		// Each of these keys fails the 32-hex-digit pattern: plain text, 31 digits, 33 digits, and
		// a non-hex first character. The exception message must name the rejected key.
		for (String bad : new String[] { "a.txt", key.substring(1), key + "0", "g" + key.substring(1) }) {
			try {
				fs.put(bad, "bad".getBytes(), true);
				fail("a key that is not MD5-based is refused: " + bad);
			} catch (Exception ex) {
				assertTrue(ex.getMessage().contains(bad));
			}
		}
	}

	@Test
	public void httpFileSystemTalksToTheWebFileServer() throws Exception {
		// Port 0 lets the system pick a free port, and getBaseUrl reports the one chosen.
		WebDfsServer server = new WebDfsServer(0);
		try {
			FileSystem fs = FileSystemFactory.createHttpFileSystem(server.getBaseUrl(), "key");
			String key = TestCase.RandomMd5();
			assertTrue(fs.put(key, "hello".getBytes(), false));
			assertArrayEquals("hello".getBytes(), fs.get(key));
			try {
				fs.put(key, "other".getBytes(), false);
				fail("an existing file is not replaced");
			} catch (Exception ex) {
				// WebDfsServer answers 301 to a PUT without rep=true on an existing key, and the
				// HTTP store throws it as an HttpException instead of returning false as the local
				// store does.
				assertHttpCode(301, ex);
			}
			assertTrue(fs.put(key, "other".getBytes(), true));
			assertArrayEquals("other".getBytes(), fs.get(key));
			fs.delete(key);
			try {
				fs.get(key);
				fail("a deleted file is reported");
			} catch (Exception ex) {
				// 300 is WebDfsServer's code for a GET on a key it does not hold.
				assertHttpCode(300, ex);
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void backupFileSystemWritesEveryMemberAndReadsTheFirstThatHasTheFile() throws Exception {
		FileSystem first = FileSystemFactory.createLargeScaleLocalFileSystem(folder());
		FileSystem second = FileSystemFactory.createLargeScaleLocalFileSystem(folder());
		BackupFileSystem backup = new BackupFileSystem();
		backup.AddFileSystem(first);
		backup.AddFileSystem(second);
		String key = TestCase.RandomMd5();
		assertTrue(backup.put(key, "page".getBytes(), false));
		assertArrayEquals("page".getBytes(), first.get(key));
		assertArrayEquals("page".getBytes(), second.get(key));
		// Once the first member loses the file, get must fall through to the second; once both
		// lose it, the backup throws FileNotFoundException.
		first.delete(key);
		assertArrayEquals("page".getBytes(), backup.get(key));
		second.delete(key);
		try {
			backup.get(key);
			fail("a file no member has is reported");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void backupFileSystemStopsAtAnExistingFile() throws Exception {
		WebDfsServer server0 = new WebDfsServer(0);
		WebDfsServer server1 = new WebDfsServer(0);
		try {
			FileSystem first = FileSystemFactory.createHttpFileSystem(server0.getBaseUrl(), "key");
			FileSystem second = FileSystemFactory.createHttpFileSystem(server1.getBaseUrl(), "key");
			BackupFileSystem backup = new BackupFileSystem();
			backup.AddFileSystem(first);
			backup.AddFileSystem(second);
			String key = TestCase.RandomMd5();
			// Only the first member holds the key, so a put without replace meets 301 there.
			first.put(key, "old".getBytes(), false);
			try {
				backup.put(key, "new".getBytes(), false);
				fail("an existing file stops the put");
			} catch (Exception ex) {
				assertHttpCode(301, ex);
			}
			try {
				// The second member still lacks the key, which shows the put stopped at the first
				// member's error instead of going on to the next.
				second.get(key);
				fail("the put stopped before the second member");
			} catch (Exception ex) {
				assertHttpCode(300, ex);
			}
		} finally {
			server0.stop();
			server1.stop();
		}
	}
}
