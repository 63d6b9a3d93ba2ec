/*
 * Wraps a PageStorage behind the connection handling inherited from Client. Every put, get and
 * delete asks getConnection for a backend, casts it to PageStorage and forwards the call. Each
 * operation makes up to maxRetry attempts, sleeping retryInterval milliseconds after an attempt
 * that found no connection or threw an exception that retry accepts. The shorter overloads only
 * fill in defaults (replace false, pureText false) and end in the four-argument put or the
 * two-argument get and delete.
 */
package md.base.storage.ha;

import md.base.storage.PageStorage;
import md.ha.ms.Client;

import org.apache.zookeeper.ZooKeeper;

public class HaMsPageStorage extends Client implements PageStorage {

	/**
	 * Attempts per operation. With retryInterval at 2000 ms, ten attempts that all fail wait about
	 * 20 seconds before giving up.
	 */
	private int maxRetry = 10;
	private int retryInterval = 2000;

	public HaMsPageStorage(ZooKeeper zoo, String path) throws Exception {
		super(zoo, path);
	}

	public HaMsPageStorage(String zooHosts, int port, String path)
			throws Exception {
		super(zooHosts, port, path);
	}

	/**
	 * Decides whether a failed attempt is repeated. Here every exception is; subclasses narrow
	 * this.
	 */
	public boolean retry(Exception ex) {
		return true;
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
		// retryCount stays below maxRetry only when an attempt reaches break, so the check after
		// the loop can tell success from exhaustion.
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

		// ex holds the last exception thrown, even if later attempts only found no connection. If
		// no attempt ever threw, for example ten null connections, a generic exception is raised
		// instead.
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

	public void delete(String md5) throws Exception {
		boolean pureText = false;
		delete(md5, pureText);
	}

	public String get(String md5, boolean pureText) throws Exception {
		String content = null;
		Exception ex = null;

		int retryCount = 0;
		// Same attempt loop as put. The value the backend returns, null included, is passed
		// through unchanged.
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
