/*
 * Implements PageStorage on top of SimiClient with the same bounded retry loop as the other
 * wrappers in this package. Each put, get or delete takes a connection from getConnection, casts
 * it to PageStorage and forwards the call. Unlike the other wrappers, after a retryable failure it
 * passes the failing connection to lossConnection before sleeping retryInterval milliseconds.
 * retry accepts only IOExceptions and HttpExceptions with one of two unavailable codes; anything
 * else is rethrown at once. main does not use this class and talks to a single HttpPageStorage
 * directly.
 */
package md.base.storage.ha;

import java.io.IOException;

import md.base.fs.utils.Http;
import md.base.fs.utils.HttpException;
import md.base.fs.utils.Misc;
import md.base.storage.HttpPageStorage;
import md.base.storage.PageStorage;
import md.base.storage.test.TestCase;
import md.ha.pp.SimiClient;

public class HttpHaSimiPageStorage extends SimiClient implements PageStorage {

	/**
	 * Up to 10 attempts with 2000 ms pauses, roughly 20 seconds of waiting before the last error
	 * is thrown.
	 */
	private int maxRetry = 10;
	private int retryInterval = 2000;

	/**
	 * A false result makes the loops rethrow immediately, so lossConnection is called only for
	 * failures worth repeating.
	 */
	public boolean retry(Exception ex) {
		if (ex != null) {
			if (ex instanceof IOException) {
				return true;
			} else if (ex instanceof HttpException) {
				HttpException hpe = (HttpException) ex;
				if (hpe.getCode() == Http.HTTP_CODE_SERVICE_UNAVAILABLE || hpe.getCode() == Http.HTTP_CODE_SERVER_UNAVAILABLE) {
					return true;
				}
			}
		}
		return false;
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
		// An attempt that reaches break leaves retryCount below maxRetry, which is how the check
		// after the loop recognises success.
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

				// Runs only for retryable errors and before the sleep, so the failed connection
				// has been handed back before the next getConnection call.
				this.lossConnection(storage);

				Thread.sleep(retryInterval);
			}
		}

		// Reached only when no attempt got to break. The last caught exception wins over the
		// generic message, which appears only if every attempt saw a null connection.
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
				// Whatever the backend returns, null included, is passed through.
				content = storage.get(md5, pureText);

				break;

			} catch (Exception exception) {
				ex = exception;

				if (retry(ex) == false)
					throw ex;

				// Same handover as in put: the failing connection goes to lossConnection before
				// the pause.
				this.lossConnection(storage);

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

				// delete has no result, so success is simply leaving the loop through break.
				this.lossConnection(storage);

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

	public static void main(String[] argv) {
		try {

			// The first argument overrides the backend URL. No client lookup or retry is involved
			// in this run.
			String baseUrl = argv.length > 0 ? argv[0] : "http://203.0.113.10:212/HBaseDfs0/dfs";
			HttpPageStorage storage = new HttpPageStorage(baseUrl, "key");

			String url = "http://blog.example/blog/84867";
			String html = TestCase.RandomString(1024 * 10);
			String urlMd5 = Misc.MD5(url);

			System.out.println("key=" + urlMd5);
			boolean pureText = false;

			boolean success = storage.put(urlMd5, html, pureText);
			System.out.println(success);

			String content = storage.get(urlMd5, pureText);
			System.out.println(content);

			storage.delete(urlMd5, pureText);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
