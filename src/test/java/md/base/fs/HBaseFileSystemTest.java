/*
 * Runs HBaseFileSystem against an in-process HBase with one master and one region server on its
 * own ZooKeeper, started once for the class and shut down after it. A single row is taken through
 * put, exists, a refused put without replace, get, delete and a get that must throw
 * FileNotFoundException, and the file system is closed in finally.
 */
package md.base.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HBaseFileSystem on a real HBase started in-process, with table "doc" and family "content".
 */
public class HBaseFileSystemTest {
	private static HBaseTestingUtility hbase;

	@BeforeClass
	public static void startHBase() throws Exception {
		hbase = new HBaseTestingUtility();
		// ZooKeeper is started before HBase so the HBase cluster runs on it; its client port is
		// what createHBaseFileSystem is given below.
		hbase.startMiniZKCluster();
		hbase.startMiniHBaseCluster(1, 1);
		// Table and family are created up front because the file system is handed these names to
		// read and write.
		hbase.createTable(TableName.valueOf("doc"), "content");
	}

	@AfterClass
	public static void stopHBase() throws Exception {
		hbase.shutdownMiniCluster();
	}

	@Test
	public void putGetExistsDelete() throws Exception {
		HBaseFileSystem fs = (HBaseFileSystem) FileSystemFactory.createHBaseFileSystem("doc", "content",
				hbase.getZkCluster().getClientPort(), "127.0.0.1", "127.0.0.1:60000");
		try {
			assertTrue(fs.put("page.html", "hello".getBytes(), false));
			assertTrue(fs.exists("page.html"));
			assertFalse(fs.put("page.html", "other".getBytes(), false));
			assertArrayEquals("hello".getBytes(), fs.get("page.html"));

			fs.delete("page.html");
			assertFalse(fs.exists("page.html"));
			try {
				fs.get("page.html");
				fail("a deleted row is reported");
			} catch (FileNotFoundException expected) {
			}
		} finally {
			fs.close();
		}
	}
}
