/*
 * Runs the ZooKeeper-driven clients against one ZooKeeper server started in-process for the class
 * on a free port, and WebDfsServer instances that register as ephemeral nodes in it. In the
 * master-slave tests the announced server is stopped, so its node goes with its session; a new
 * server is then announced at the same node, and the tests check that calls move to it. In the
 * peer-pool test, the tester writes through two announced peers, and after one peer stops, every
 * pick must be the remaining peer.
 */
package md.base.storage.ha;

import static md.base.storage.PageStorageTest.report;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import md.base.fs.FileSystemFactory;
import md.base.fs.ha.HaMsFileSystem;
import md.base.fs.utils.HttpException;
import md.base.storage.HttpPageStorage;
import md.base.storage.test.TestCase;
import md.stub.WebDfsServer;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ZooKeeper clients against a ZooKeeper server in-process and stand-in web file servers that
 * announce themselves in it.
 */
public class HaTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ServerCnxnFactory zooServer;
	private static int zooPort;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		File dir = tmp.newFolder();
		// Port 0 picks a free port, read back after startup; 100 is the factory's limit on client
		// connections.
		zooServer = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		// The same folder holds snapshots and logs; 2000 is the tick time in milliseconds.
		zooServer.startup(new ZooKeeperServer(dir, dir, 2000));
		zooPort = zooServer.getLocalPort();
	}

	@AfterClass
	public static void stopZooKeeper() {
		zooServer.shutdown();
	}

	private static WebDfsServer serve(String node) throws Exception {
		WebDfsServer server = new WebDfsServer(0);
		// The server writes its base URL and key name as Properties text into node, the data the
		// clients parse to make connections.
		server.announce("127.0.0.1:" + zooPort, node);
		return server;
	}

	@Test
	public void msFileSystemFollowsTheMaster() throws Exception {
		WebDfsServer first = serve("/fs/master");
		HaMsFileSystem fs = new HaMsFileSystem("127.0.0.1", zooPort, "/fs/master");
		String key = TestCase.RandomMd5();
		assertTrue(fs.put(key, "one".getBytes(), false));
		assertArrayEquals("one".getBytes(), FileSystemFactory.createHttpFileSystem(first.getBaseUrl(), "key").get(key));
		assertArrayEquals("one".getBytes(), fs.get(key));
		fs.delete(key);

		first.stop();
		// Closing the session deletes the ephemeral node, and the watch then clears the
		// connection; up to 500 checks of 10 ms allow for that delay.
		for (int i = 0; i < 500 && fs.getConnection() != null; i++)
			Thread.sleep(10);
		assertNull(fs.getConnection());
		WebDfsServer second = serve("/fs/master");
		// The put must reach the newly announced server, as the direct read through its own base
		// URL confirms.
		assertTrue(fs.put(key, "two".getBytes(), false));
		assertArrayEquals("two".getBytes(), FileSystemFactory.createHttpFileSystem(second.getBaseUrl(), "key").get(key));
		fs.close();
		second.stop();
	}

	@Test
	public void msPageStorageFollowsTheMasterAndRetriesOnlyPassingFaults() throws Exception {
		WebDfsServer first = serve("/ms/master");
		HttpHaMsPageStorage storage = new HttpHaMsPageStorage("127.0.0.1", zooPort, "/ms/master");
		String key = TestCase.RandomMd5();
		assertTrue(storage.put(key, "one"));
		assertEquals("one", new HttpPageStorage(first.getBaseUrl(), "key").get(key));
		assertEquals("one", storage.get(key));

		// Timing the rejected put shows a 301 is rethrown at once rather than retried until some
		// timeout.
		long start = System.currentTimeMillis();
		try {
			storage.put(key, "again");
			fail("an existing page is not replaced");
		} catch (HttpException ex) {
			assertEquals(301, ex.getCode());
		}
		assertTrue("301 is not retried", System.currentTimeMillis() - start < 2000);
		// retry sorts failures: an IOException, 404 and 503 are retried, while 300, the not-found
		// code, is not.
		assertTrue(storage.retry(new IOException()));
		assertTrue(storage.retry(new HttpException(404)));
		assertTrue(storage.retry(new HttpException(503)));
		assertFalse(storage.retry(new HttpException(300)));
		storage.delete(key);

		first.stop();
		WebDfsServer second = serve("/ms/master");
		assertTrue(storage.put(key, "two"));
		assertEquals("two", new HttpPageStorage(second.getBaseUrl(), "key").get(key));
		storage.close();
		second.stop();
	}

	@Test
	public void ppTesterWritesToThePeersListed() throws Exception {
		WebDfsServer peer0 = serve("/dfs/peer0");
		WebDfsServer peer1 = serve("/dfs/peer1");
		// The tester gets the ZooKeeper host and port and must complete all 20 writes through the
		// two peers announced under /dfs.
		String report = report(TestCase::haPpPageStorageTester, "20", "2", "512", "1", "127.0.0.1", Integer.toString(zooPort));
		assertTrue(report, report.contains("success = 20, fail = 0"));

		HttpHaPpPageStorage storage = new HttpHaPpPageStorage("127.0.0.1", zooPort, "/dfs");
		HttpPageStorage left = new HttpPageStorage(peer1.getBaseUrl(), "key");
		peer0.stop();
		// the peer's node is gone when every pick, thirty in a row, is the one left
		int picks = 0;
		// The five-second limit ends the loop if the stopped peer keeps being picked, and the
		// assertion below then fails.
		for (long end = System.currentTimeMillis() + 5000; picks < 30 && System.currentTimeMillis() < end;)
			picks = left.equals(storage.getConnection()) ? picks + 1 : 0;
		assertEquals(30, picks);
		for (int i = 0; i < 4; i++) {
			String key = TestCase.RandomMd5();
			// Every write must land on the remaining peer, as the read through left confirms.
			assertTrue(storage.put(key, "page " + i));
			assertEquals("page " + i, left.get(key));
		}
		storage.close();
		peer1.stop();
	}
}
