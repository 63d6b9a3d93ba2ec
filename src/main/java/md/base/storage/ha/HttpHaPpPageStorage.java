/*
 * Specialises HaPpPageStorage for HTTP backends. createConnection builds an HttpPageStorage from
 * the baseUrl and keyName properties. retry repeats only IOExceptions and HttpExceptions carrying
 * one of two unavailable codes, so the inherited loops rethrow every other failure the first time
 * it occurs.
 */
package md.base.storage.ha;

import java.io.IOException;
import java.util.Properties;

import md.base.fs.utils.Http;
import md.base.fs.utils.HttpException;
import md.base.storage.HttpPageStorage;

import org.apache.zookeeper.ZooKeeper;

public class HttpHaPpPageStorage extends HaPpPageStorage {

	public HttpHaPpPageStorage(ZooKeeper zoo, String path) throws Exception {
		super(zoo, path);
	}

	public HttpHaPpPageStorage(String zooHosts, int port, String path)
			throws Exception {
		super(zooHosts, port, path);
	}
	
	/**
	 * Null input and all other codes return false.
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

	public Object createConnection(Properties prop) throws Exception {
		String baseUrl = prop.getProperty("baseUrl");
		String keyName = prop.getProperty("keyName");
		HttpPageStorage storage = new HttpPageStorage(baseUrl, keyName);
		return storage;
	}

}
