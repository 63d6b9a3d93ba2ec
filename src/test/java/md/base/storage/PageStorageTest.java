/*
 * Tests the page storages and TestCase's load-test helpers against two in-memory WebDfsServer
 * instances, started before and stopped after each test. HttpPageStorage is checked for its
 * separate html and text halves, gzip over gbk with two constructor arguments, and an uncompressed
 * UTF-8 mode. report captures what a load tester prints so its success counts can be asserted.
 * ThreadPool, the read tester and HttpHaSimiPageStorage are each run against live or stopped
 * servers.
 */
package md.base.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import md.base.fs.FileSystem;
import md.base.fs.FileSystemFactory;
import md.base.fs.utils.HttpException;
import md.base.fs.utils.Misc;
import md.base.storage.ha.HttpHaSimiPageStorage;
import md.base.storage.test.TestCase;
import md.base.storage.test.ThreadPool;
import md.base.storage.test.TestCase.WebDfsTestReadThread;
import md.stub.WebDfsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageStorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WebDfsServer server0, server1;

	@Before
	public void startServers() throws Exception {
		server0 = new WebDfsServer(0);
		server1 = new WebDfsServer(0);
	}

	@After
	public void stopServers() throws Exception {
		server0.stop();
		server1.stop();
	}

	@Test
	public void httpPageStorageKeepsHtmlAndTextEncodedAndCompressed() throws Exception {
		HttpPageStorage storage = new HttpPageStorage(server0.getBaseUrl() + "/", "key");
		String key = Misc.MD5("http://blog.example/blog/8467");
		String html = "<html>网页 " + TestCase.RandomString(1000) + "</html>";
		assertTrue(storage.put(key, html, false));
		// The boolean selects the text half, so this put on the same key does not collide with the
		// html put above.
		assertTrue(storage.put(key, "网页", true));
		assertEquals(html, storage.get(key, false));
		assertEquals("网页", storage.get(key, true));

		FileSystem htmlFiles = FileSystemFactory.createHttpFileSystem(server0.getBaseUrl() + "/html", "key");
		byte[] stored = htmlFiles.get(key);
		// Fewer stored bytes than the page has characters shows the stored form is compressed.
		assertTrue(stored.length < html.length());
		// The decompressed bytes must equal the page in gbk, so the default storage encodes in gbk
		// before gzipping.
		assertArrayEquals(html.getBytes("gbk"), Misc.Decompress(stored));

		// Deleting the html half leaves the text half readable, while a get on the deleted half
		// surfaces WebDfsServer's 300.
		storage.delete(key, false);
		assertEquals("网页", storage.get(key, true));
		try {
			storage.get(key, false);
			fail("a deleted page is reported");
		} catch (HttpException ex) {
			assertEquals(300, ex.getCode());
		}

		// With false and UTF-8, the raw file read through htmlFiles is the plain UTF-8 bytes, with
		// no gzip layer.
		HttpPageStorage plain = new HttpPageStorage(server0.getBaseUrl(), "key", false, "UTF-8");
		assertTrue(plain.put(key, "网页", false));
		assertArrayEquals("网页".getBytes("UTF-8"), htmlFiles.get(key));

		try {
			// With key name id, the request carries no key= parameter, and WebDfsServer answers
			// 400 for a missing key.
			new HttpPageStorage(server0.getBaseUrl(), "id").get(key, true);
			fail("the key goes out as id=, a name the stand-in does not know");
		} catch (HttpException ex) {
			assertEquals(400, ex.getCode());
		}
	}

	/**
	 * A load tester of TestCase, as its main calls it.
	 */
	public interface Tester {
		void run(String[] argv) throws Exception;
	}

	/**
	 * Runs a load tester and returns what it printed, its report included.
	 */
	public static String report(Tester tester, String... argv) throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a failing tester cannot
		// leave later tests printing into it.
		PrintStream stdout = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true));
		try {
			tester.run(argv);
			// the last worker prints the report after start(true) returns
			for (int i = 0; i < 500 && !report.toString().contains("ms/p"); i++)
				Thread.sleep(20);
		} finally {
			System.setOut(stdout);
		}
		// If "ms/p" never appears within 500 checks of 20 ms, about ten seconds, the partial
		// output is returned so the caller's failed assertion shows it.
		return report.toString();
	}

	@Test
	public void loadTestMainWritesThroughBothStorages() throws Exception {
		// The report must show all 40 operations succeeded, with both servers' base URLs given to
		// TestCase.main.
		String report = report(TestCase::main, "40", "4", "512", "1", server0.getBaseUrl(), server1.getBaseUrl());
		assertTrue(report, report.contains("success = 40, fail = 0"));
	}

	@Test
	public void threadPoolReportsOnceWhenEveryWorkerIsDone() throws Exception {
		AtomicInteger worked = new AtomicInteger(), reports = new AtomicInteger(), workedAtReport = new AtomicInteger();
		// The assertions require AllDone to run exactly once, and only after the task counter has
		// reached 64.
		ThreadPool pool = new ThreadPool(64, "workers") {
			public boolean ExecuteTask() {
				worked.incrementAndGet();
				return false;
			}

			public void AllDone() {
				workedAtReport.set(worked.get());
				reports.incrementAndGet();
			}
		};
		pool.start(true);
		// start(true) can return before AllDone has run, so the test waits 200 ms before checking.
		Thread.sleep(200);
		assertEquals(1, reports.get());
		assertEquals(64, workedAtReport.get());
	}

	@Test
	public void readLoadTestReadsTheListedKeys() throws Exception {
		HttpPageStorage storage = new HttpPageStorage(server0.getBaseUrl(), "key");
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			keys.add(TestCase.RandomMd5());
			storage.put(keys.get(i), TestCase.RandomString(100), false);
		}
		File list = tmp.newFile();
		// One key per line, the file that LoadFileName reads below.
		Files.write(list.toPath(), keys);

		WebDfsTestReadThread reader = new WebDfsTestReadThread(storage, 20, 3, "testRead");
		reader.LoadFileName(list.getPath(), 100);
		reader.start(true);
		// All twenty reads must succeed, which holds only if each read picks one of the five
		// stored keys.
		assertEquals(20, reader.success);
		assertEquals(0, reader.fail);
	}

	@Test
	public void simiPageStorageDropsAStorageThatFails() throws Exception {
		HttpPageStorage live = new HttpPageStorage(server1.getBaseUrl(), "key");
		HttpHaSimiPageStorage storage = new HttpHaSimiPageStorage();
		storage.Add(new HttpPageStorage(server0.getBaseUrl(), "key"));
		storage.Add(live);
		// server0 is stopped after it is added, so any call that picks it fails and it must be
		// dropped, leaving live to serve.
		server0.stop();

		for (int i = 0; i < 4; i++) {
			String key = TestCase.RandomMd5();
			assertTrue(storage.put(key, "page " + i));
			assertEquals("page " + i, storage.get(key));
			// Reading straight through live shows each write landed on the surviving server.
			assertEquals("page " + i, live.get(key, false));
		}

		server1.stop();
		try {
			storage.put(TestCase.RandomMd5(), "page");
			fail("with every storage down the call fails");
		} catch (IOException expected) {
		}
		// With both servers down, every storage has been dropped and none is left to pick.
		assertEquals(null, storage.getConnection());
	}
}
