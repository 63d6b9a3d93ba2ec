/*
 * Gives the same retrying PageStorage front as HaMsPageStorage, but over Client from the pp
 * package. Its own getConnection picks one pooled connection at random for each attempt, so
 * successive retries may land on different backends. Every operation makes up to maxRetry
 * attempts, sleeping retryInterval milliseconds after a null connection or an exception that retry
 * accepts. It then rethrows the last exception or a generic one. The overloads default replace and
 * pureText to false.
 */
package md.base.storage.ha;

import java.util.Random;

import md.base.storage.PageStorage;
import md.ha.pp.Client;

import org.apache.zookeeper.ZooKeeper;

public class HaPpPageStorage extends Client implements PageStorage {

	private int maxRetry = 10;

	private int retryInterval = 2000;

	/**
	 * Shared by all callers. getConnection is synchronized, so draws happen one at a time.
	 */
	private Random randNum = new Random();

	public HaPpPageStorage(ZooKeeper zoo, String path) throws Exception {
		super(zoo, path);
	}

	public HaPpPageStorage(String zooHosts, int port, String path)
			throws Exception {
		super(zooHosts, port, path);
	}

	/**
	 * Every exception is retried here; subclasses restrict this.
	 */
	public boolean retry(Exception ex) {
		return true;
	}

	/**
	 * Returns null when conns is empty, which the loops count as a wasted attempt. Otherwise
	 * nextInt(size) gives an index from 0 to size-1, for example 0, 1 or 2 for three connections,
	 * each equally likely.
	 */
	public synchronized Object getConnection() {
		Object obj = null;
		if (conns.size() > 0) {
			int index = randNum.nextInt(conns.size());
			obj = conns.get(index);
		}
		return obj;
	}

	public boolean put(String md5, String content) throws Exception {
		boolean pureText = false;
		return put(md5, content, pureText);
	}

	public boolean put(String md5, String content, boolean pureText)
			throws Exception {
		return put(md5, content, false, pureText);
	}

	public boolean put(String md5, String content, boolean replace,
			boolean pureText) throws Exception {

		boolean success = false;
		Exception ex = null;

		int retryCount = 0;
		// An attempt that reaches break leaves retryCount below maxRetry; only exhausting all
		// attempts makes the check after the loop throw.
		for (; retryCount < maxRetry; retryCount++) {

			Object obj = this.getConnection();

			if (obj == null) {
				Thread.sleep(retryInterval);
				continue;
			}

			PageStorage storage = (PageStorage) obj;

			try {
				success = storage.put(md5, content, replace, pureText);

				break;

			} catch (Exception exception) {
				ex = exception;

				if (retry(ex) == false)
					throw ex;

				Thread.sleep(retryInterval);
			}
		}

		// Rethrows the last caught exception, or a generic one when every attempt found conns
		// empty.
		if (retryCount == maxRetry) {
			if (ex != null)
				throw ex;
			else
				throw new Exception("ERROR: exceed maxmum retry count.");
		}

		return success;

	}

	public String get(String md5) throws Exception {
		boolean pureText = false;
		return get(md5, pureText);
	}

	public String get(String md5, boolean pureText) throws Exception {
		String content = null;
		Exception ex = null;

		int retryCount = 0;
		for (; retryCount < maxRetry; retryCount++) {

			Object obj = this.getConnection();

			if (obj == null) {
				Thread.sleep(retryInterval);
				continue;
			}

			PageStorage storage = (PageStorage) obj;

			try {
				content = storage.get(md5, pureText);

				break;

			} catch (Exception exception) {
				ex = exception;

				if (retry(ex) == false)
					throw ex;

				Thread.sleep(retryInterval);
			}
		}

		if (retryCount == maxRetry) {
			if (ex != null)
				throw ex;
			else
				throw new Exception("ERROR: exceed maxmum retry count.");
		}

		return content;

	}

	public void delete(String md5) throws Exception {
		boolean pureText = false;
		delete(md5, pureText);
	}

	public void delete(String md5, boolean pureText) throws Exception {
		Exception ex = null;

		int retryCount = 0;
		for (; retryCount < maxRetry; retryCount++) {

			Object obj = this.getConnection();

			if (obj == null) {
				Thread.sleep(retryInterval);
				continue;
			}

			PageStorage storage = (PageStorage) obj;

			try {
				storage.delete(md5, pureText);

				break;

			} catch (Exception exception) {
				ex = exception;

				if (retry(ex) == false)
					throw ex;

				Thread.sleep(retryInterval);
			}
		}

		if (retryCount == maxRetry) {
			if (ex != null)
				throw ex;
			else
				throw new Exception("ERROR: exceed maxmum retry count.");
		}

	}

};
