/*
 * Wraps the inherited Client's connection handling in a FileSystem whose put, get and delete retry
 * against whatever connection getConnection currently returns. createConnection builds an HTTP
 * file system from a Properties set, and each operation casts the current connection to
 * FileSystem. All three operations share one loop shape: up to maxRetry attempts, sleeping
 * retryInterval milliseconds whenever no connection is available or a call throws.
 */
package md.base.fs.ha;

import java.io.IOException;
import java.util.Properties;

import md.base.fs.FileSystem;
import md.base.fs.FileSystemFactory;
import md.ha.ms.Client;

import org.apache.zookeeper.ZooKeeper;

public class HaMsFileSystem extends Client implements FileSystem {
	/**
	 * Attempts per operation and milliseconds slept between them; with 3 and 2000, a call that
	 * keeps failing sleeps three times, about 6 seconds, before giving up.
	 */
	private int maxRetry = 3;
	private int retryInterval = 2000;
	
	public HaMsFileSystem(ZooKeeper zoo, String path) throws Exception {
		super(zoo, path);
	}
	public HaMsFileSystem(String zooHosts, int port, String path) throws Exception {
		super(zooHosts, port, path);
	}
	
	@Override
	public void close() throws IOException {
		super.close();
	}
	
	/**
	 * Connections are HttpFileSystem instances on the master's baseUrl and keyName.
	 */
	public Object createConnection(Properties prop) throws Exception {
		return FileSystemFactory.createHttpFileSystem(prop.getProperty("baseUrl"), prop.getProperty("keyName"));
	}
	
	/**
	 * Returns true for every exception, so each failed call is slept on and retried rather than
	 * rethrown at once.
	 */
	public boolean retry(Exception ex) {
		return true;
	}

	@Override
	public boolean put(String key, byte[] content, boolean replace) throws Exception {
		boolean success = false;
		int retryCount = 0;
		Exception ex = null;
		
		// A null connection uses up an attempt just like a thrown exception, while a success
		// breaks out with retryCount still below maxRetry.
		for(; retryCount < this.maxRetry; retryCount++) {
			FileSystem fs = (FileSystem)this.getConnection();
			if(null == fs) {
				Thread.sleep(this.retryInterval);
			}
			else {
				try {
					success = fs.put(key, content, replace);
					break;
				}catch(Exception exception) {
					ex = exception;
					if(this.retry(ex)) {
						Thread.sleep(this.retryInterval);
					}
					else {
						throw ex;
					}
				}
			}
		}
		// Reaching maxRetry means no attempt succeeded, so the last caught exception is rethrown,
		// or a generic one if every attempt found no connection.
		if(retryCount == this.maxRetry) {
			if(null != ex)
				throw ex;
			else
				throw new Exception("ERROR: exceed maxmum retry count.");
		}
		return success;
	}
	@Override
	public byte[] get(String key) throws Exception {
		int retryCount = 0;
		Exception ex = null;
		byte[] content = null;
		
		for(; retryCount < this.maxRetry; retryCount++) {
			FileSystem fs = (FileSystem)this.getConnection();
			if(null == fs) {
				Thread.sleep(this.retryInterval);
			}
			else {
				try {
					content = fs.get(key);
					break;
				}catch(Exception exception) {
					ex = exception;
					if(this.retry(ex)) {
						Thread.sleep(this.retryInterval);
					}
					else {
						throw ex;
					}
				}
			}
		}
		if(retryCount == this.maxRetry) {
			if(null != ex)
				throw ex;
			else
				throw new Exception("ERROR: exceed maxmum retry count.");
		}
		return content;
	}

	@Override
	public void delete(String key) throws Exception {
		int retryCount = 0;
		Exception ex = null;
		
		for(; retryCount < this.maxRetry; retryCount++) {
			FileSystem fs = (FileSystem)this.getConnection();
			if(null == fs) {
				Thread.sleep(this.retryInterval);
			}
			else {
				try {
					fs.delete(key);
					break;
				}catch(Exception exception) {
					ex = exception;
					if(this.retry(ex)) {
						Thread.sleep(this.retryInterval);
					}
					else {
						throw ex;
					}
				}
			}
		}
		if(retryCount == this.maxRetry) {
			if(null != ex)
				throw ex;
			else
				throw new Exception("ERROR: exceed maxmum retry count.");
		}
	}
}
