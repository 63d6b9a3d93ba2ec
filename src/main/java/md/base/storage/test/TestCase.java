/*
 * Load-tests page storage backends by having a pool of worker threads write random pages, or read
 * pages by key, while timing every call. Each worker repeatedly calls ExecuteTask, which claims
 * work through the synchronized Next, calls the storage, and records the outcome through
 * Statistic. When the last worker leaves, the pool calls AllDone, which stamps the end time and
 * prints throughput and mean latencies. The static testers parse the run settings from argv, build
 * one storage, and run several blocking write rounds against it before closing it.
 */
package md.base.storage.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Random;
import java.util.Vector;

import md.base.storage.HttpPageStorage;
import md.base.storage.PageStorage;
import md.base.storage.ha.HttpHaMsPageStorage;
import md.base.storage.ha.HttpHaPpPageStorage;
import md.base.storage.ha.HttpHaSimiPageStorage;

public class TestCase {

	// *******************************************************************************************************
	// Util
	/////////////////
	public static String Md5Characters = "ABCDEF0123456789";
	/**
	 * Seeded with the current time, so keys and contents differ between runs; all write workers
	 * share this one generator.
	 */
	public static Random rand = new Random(System.currentTimeMillis());

	/**
	 * Each character is drawn uniformly from the 16 characters of Md5Characters, so a len of 32
	 * gives a key shaped like an MD5 hex digest.
	 */
	public static String RandomString(int len) {
		StringBuilder md5 = new StringBuilder();
		for (int i = 0; i < len; ++i) {
			int index = rand.nextInt(Md5Characters.length());
			md5.append(Md5Characters.charAt(index));
		}
		return md5.toString();
	}

	public static String RandomMd5() {
		return RandomString(32);
	}

	// *******************************************************************************************************
	// Test Case
	/////////////////
	
	public static class WebDfsTestWriteThread extends ThreadPool {
		
		/**
		 * milliStart is set when the pool is built and milliEnd in AllDone, so the measured time
		 * also covers thread start-up and the final report.
		 */
		public long milliStart, milliEnd;
		public int success = 0;
		public long milliSecSuccess;
		public int fail = 0;
		public long milliSecFail = 0;
		
		/**
		 * Number of characters per written page; the testers overwrite it before start, and
		 * Conclusion counts each character as one byte when it derives KB/s.
		 */
		public int pageSize = 4096;
		
		/**
		 * current is the next task index and is only changed inside the synchronized Next.
		 */
		int current, taskCount;
		PageStorage storage;
		
		public WebDfsTestWriteThread(PageStorage storage, int task, int max, String name) {
			super(max, name);
			this.current = 0;
			this.taskCount = task;
			this.storage = storage;
			this.milliStart = System.currentTimeMillis();
		}
		
		public void Conclusion() {
			
			// Worked example: 1000 tasks in 2.000 s gives 500.00 page/s, and with a 4096-character
			// page 500 * 4096 / 1024 = 2000.000 KB/s.
			double time = (this.milliEnd - this.milliStart) / 1000.0;
			double pageLoads = this.taskCount / time;
			double byteLoads = pageLoads * this.pageSize / 1024.0;
			
			System.out.printf("Total page: %d , total time: %.3f\n"
					+ "Loads : %.2f page/s, %.3f KB/s\n", 
					this.taskCount, time, pageLoads, byteLoads);

			System.out.println("success = " + this.success + ", fail = " + this.fail);
			System.out.println("milliSecSuccess = " + this.milliSecSuccess + " ms, "
					+ "milliSecFail = " + this.milliSecFail + " ms");

			if (this.success > 0) {
				// Long-by-int division truncates, e.g. 250 ms over 3 successes prints 83 ms/p.
				System.out.println("Success Mean: " + this.milliSecSuccess / this.success + " ms/p");
			}
			if (this.fail > 0) {
				System.out.println("Fail Mean: " + this.milliSecFail / this.fail + " ms/p");
			}
		}
		
		public void close() {
			try {
				this.storage.close();
			} catch (Exception e) {

			}
		}
		
		public void AllDone() {
			this.milliEnd = System.currentTimeMillis();
			Conclusion();
		}
		
		/**
		 * Hands out the indices 0 to taskCount-1 once each across all workers; the null that
		 * follows makes ExecuteTask return false, which ends the calling worker.
		 */
		public synchronized Object Next() {
			if (this.current < this.taskCount) {
				return this.current++;
			}
			return null;
		}
		
		Object sync = new Object();
		/**
		 * Guarded by its own lock rather than this, so recording results does not contend with
		 * workers claiming tasks in Next.
		 */
		public void Statistic(boolean succ, long time) {
			synchronized (this.sync) {
				if (succ) {
					this.milliSecSuccess += time;
					this.success++;
				} else {
					this.fail++;
					this.milliSecFail += time;
				}
			}
		}
		
		/**
		 * Returns true even when the put fails, so a storage error is only counted and only
		 * running out of tasks stops a worker.
		 */
		public boolean ExecuteTask() {
			Object o = Next();
			if (o == null) {
				return false;
			}
			
			String md5 = RandomMd5();
			String content = RandomString(this.pageSize);
			// Prints roughly one generated key per 1000 tasks to stderr as a progress sign.
			if (this.current % 1000 == 0) {
				System.err.println(md5);
			}

			// Only the put call is timed; generating the key and content happens before the clock
			// starts.
			long time = System.currentTimeMillis();
			try {
				this.storage.put(md5, content, false, false);
				time = System.currentTimeMillis() - time;

				Statistic(true, time);
			} catch (Exception e) {
				time = System.currentTimeMillis() - time;

				Statistic(false, time);
				
				e.printStackTrace();
			}
			
			return true;
		}
		
	}
	
	public static class WebDfsTestReadThread extends ThreadPool {
		
		public long milliStart, milliEnd;
		public int success = 0;
		public long milliSecSuccess;
		public int fail = 0;
		public long milliSecFail = 0;

		/**
		 * Sum of the lengths of all fetched contents, updated through AddContentLength under the
		 * lock on this.
		 */
		long bytesCount = 0;
		
		int current, taskCount;
		Vector<String> pageUrls;

		PageStorage storage;
		Random rand = new Random(System.currentTimeMillis());
		
		public WebDfsTestReadThread(PageStorage storage, int task, int max, String name) {
			super(max, name);
			this.current = 0;
			this.taskCount = task;
			this.pageUrls = new Vector<String>();
			this.storage = storage;
			this.milliStart = System.currentTimeMillis();
		}
		
		/**
		 * Reads up to maxCount lines, trimmed, as the keys to fetch; on an error the list keeps
		 * the lines read so far. At least one key must be loaded before start, because Next calls
		 * nextInt on the list size.
		 */
		public void LoadFileName(String fileName, int maxCount) {
			try (FileReader reader = new FileReader(fileName);
					BufferedReader br = new BufferedReader(reader)) {
				
				String line = null;
				for (int count = 0; count < maxCount && (line = br.readLine()) != null; ++count) {
					line = line.trim();
					pageUrls.add(line);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void Conclusion() {
			
			double time = (this.milliEnd - this.milliStart) / 1000.0;
			double pageLoads = this.taskCount / time;
			// Uses the bytes actually fetched rather than a fixed page size, e.g. 8192000
			// characters in 4.000 s gives 2000.000 KB/s.
			double byteLoads = this.bytesCount / time / 1024.0;
			
			System.out.printf("Total page: %d , total time: %.3f, "
					+ "total length: %d\n"
					+ "Loads : %.2f page/s, %.3f KB/s\n", 
					this.taskCount, time, this.bytesCount,
					pageLoads, byteLoads);

			System.out.println("success = " + this.success + ", fail = " + this.fail);
			System.out.println("milliSecSuccess = " + this.milliSecSuccess + " ms, "
					+ "milliSecFail = " + this.milliSecFail + " ms");

			if (this.success > 0) {
				System.out.println("Success Mean: " + this.milliSecSuccess / this.success + " ms/p");
			}
			if (this.fail > 0) {
				System.out.println("Fail Mean: " + this.milliSecFail / this.fail + " ms/p");
			}
		}
		
		public synchronized void AddContentLength(int len) {
			this.bytesCount += len;
		}
		
		public void AllDone() {
			this.milliEnd = System.currentTimeMillis();
			Conclusion();
		}
		
		public void close() {
			try {
				this.storage.close();
			} catch (Exception e) {

			}
		}

		/**
		 * Draws keys at random with replacement, so a key can be fetched many times and taskCount
		 * counts requests, not distinct pages.
		 */
		public synchronized Object Next() {
			if (this.current < this.taskCount) {
				++this.current;
				int index = this.rand.nextInt(this.pageUrls.size());
				return this.pageUrls.get(index);
			}
			return null;
		}
		
		Object sync = new Object();
		public void Statistic(boolean succ, long time) {
			synchronized (this.sync) {
				if (succ) {
					this.milliSecSuccess += time;
					this.success++;
				} else {
					this.fail++;
					this.milliSecFail += time;
				}
			}
		}
		
		public boolean ExecuteTask() {
			Object o = Next();
			if (o == null) {
				return false;
			}
			String md5 = (String)o;
			
			long time = System.currentTimeMillis();
			try {
				
				// A null result throws at length(), which lands in the catch and is counted as a
				// failure.
				String content = this.storage.get(md5, false);
				AddContentLength(content.length());
				
				time = System.currentTimeMillis() - time;

				Statistic(true, time);
			} catch (Exception e) {
				time = System.currentTimeMillis() - time;

				Statistic(false, time);
			}
			
			return true;
		}
		
	}
	
	/**
	 * argv[0..3] are task count, thread count, page size and round count and must be present;
	 * argv[4] and argv[5] optionally replace the default host list and port.
	 */
	public static void haMsPageStorageTester(String[] argv) throws Exception {
		
		String baseUrl = "http://192.168.2.2:8080/HBaseDfs/dfs";
		String paramName = "key";
		HttpHaMsPageStorage storage = new HttpHaMsPageStorage(argv.length > 4 ? argv[4] : "hbase02,hbase03", argv.length > 5 ? Integer.valueOf(argv[5]) : 2181, "/dfs/master");
		
		int taskCount = Integer.valueOf(argv[0]);
		int threadCount = Integer.valueOf(argv[1]);
		int pageSize = Integer.valueOf(argv[2]);
		int iter = Integer.valueOf(argv[3]);
		System.out.println("taskCount = " + taskCount + 
		", threadCount = " + threadCount +
		", pageSize = " + pageSize);

		// Each round builds a fresh pool, so its counters start at zero, and start(true) blocks
		// until all workers are done, so rounds run one after another on the shared storage.
		for (int i = 0; i < iter; ++i) {
			System.out.println("第" + (i + 1) + "次");
			
			WebDfsTestWriteThread testThread = new WebDfsTestWriteThread(storage, taskCount, threadCount, "testWrite");
			testThread.pageSize = pageSize;
			testThread.start(true);
			
		}
		
		// The storage is closed once here after every round, not through the pool's close.
		storage.close();
	}

	public static void haPpPageStorageTester(String[] argv) throws Exception {
		
		HttpHaPpPageStorage storage = new HttpHaPpPageStorage(argv.length > 4 ? argv[4] : "hbase02,hbase03", argv.length > 5 ? Integer.valueOf(argv[5]) : 2181, "/dfs");
		
		int taskCount = Integer.valueOf(argv[0]);
		int threadCount = Integer.valueOf(argv[1]);
		int pageSize = Integer.valueOf(argv[2]);
		int iter = Integer.valueOf(argv[3]);
		System.out.println("taskCount = " + taskCount + 
		", threadCount = " + threadCount +
		", pageSize = " + pageSize);

		for (int i = 0; i < iter; ++i) {
			System.out.println("第" + (i + 1) + "次");
			
			WebDfsTestWriteThread testThread = new WebDfsTestWriteThread(storage, taskCount, threadCount, "testWrite");
			testThread.pageSize = pageSize;
			testThread.start(true);
			
		}
		
		storage.close();
	}
	
	public static void haSimiPageStorageTester(String[] argv) throws Exception {
		
		// Here argv[4] and argv[5] optionally replace the two backend URLs; both backends use
		// "key" as the parameter name.
		HttpPageStorage storage0 = new HttpPageStorage(argv.length > 4 ? argv[4] : "http://192.168.2.7:8080/HBaseDfs0/dfs", "key");
		HttpPageStorage storage1 = new HttpPageStorage(argv.length > 5 ? argv[5] : "http://192.168.2.2:8080/HBaseDfs0/dfs", "key");

		// The two backends are added to one combined storage, which the write pool then uses in
		// place of a single backend.
		HttpHaSimiPageStorage storage = new HttpHaSimiPageStorage();
		storage.Add(storage0);
		storage.Add(storage1);
		
		int taskCount = Integer.valueOf(argv[0]);
		int threadCount = Integer.valueOf(argv[1]);
		int pageSize = Integer.valueOf(argv[2]);
		int iter = Integer.valueOf(argv[3]);
		System.out.println("taskCount = " + taskCount + 
		", threadCount = " + threadCount +
		", pageSize = " + pageSize);

		for (int i = 0; i < iter; ++i) {
			System.out.println("第" + (i + 1) + "次");
			
			WebDfsTestWriteThread testThread = new WebDfsTestWriteThread(storage, taskCount, threadCount, "testWrite");
			testThread.pageSize = pageSize;
			testThread.start(true);
			
		}
		
		storage.close();
	}
	
	public static void main(String[] argv) throws Exception {
		
		// Only the combined two-backend tester runs; the other two testers take the same argument
		// layout.
		haSimiPageStorageTester(argv);
	}

}
