/*
 * Specialises HaMsPageStorage for HTTP backends. createConnection turns connection properties into
 * an HttpPageStorage. retry repeats only I/O failures and two unavailable status codes, so other
 * errors reach the caller on the first failure. main exercises put, get and delete once through a
 * ZooKeeper-located service and then closes it.
 */
package md.base.storage.ha;

import java.io.IOException;
import java.util.Properties;

import md.base.fs.utils.Http;
import md.base.fs.utils.HttpException;
import md.base.fs.utils.Misc;
import md.base.storage.HttpPageStorage;
import md.base.storage.test.TestCase;

import org.apache.zookeeper.ZooKeeper;

public class HttpHaMsPageStorage extends HaMsPageStorage {

	public HttpHaMsPageStorage(ZooKeeper zoo, String path) throws Exception {
		super(zoo, path);
	}

	public HttpHaMsPageStorage(String zooHosts, int port, String path)
			throws Exception {
		super(zooHosts, port, path);
	}
	
	/**
	 * A null exception, any other HttpException code and every other exception type return false,
	 * which makes the inherited loop rethrow at once.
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

	/**
	 * Reads baseUrl and keyName from the properties. The inherited loops cast connections to
	 * PageStorage, which this object implements.
	 */
	public Object createConnection(Properties prop) throws Exception {
		String baseUrl = prop.getProperty("baseUrl");
		String keyName = prop.getProperty("keyName");
		HttpPageStorage storage = new HttpPageStorage(baseUrl, keyName);
		return storage;
	}

	public static void main(String[] argv) {
		try {

			HttpHaMsPageStorage storage = new HttpHaMsPageStorage(argv.length > 0 ? argv[0] : "zk1.example,zk2.example", 2181, "/dfs/master");

			String url = "http://blog.example/blog/8467";
			// 10 * 1024 = 10240 characters of random text serve as the page body.
			String html = TestCase.RandomString(1024 * 10);
			String urlMd5 = Misc.MD5(url);

			System.out.println("key=" + urlMd5);
			boolean pureText = false;

			boolean success = storage.put(urlMd5, html, pureText);
			System.out.println(success);

			String content = storage.get(urlMd5, pureText);
			System.out.println(content);

			storage.delete(urlMd5, pureText);
			
			storage.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
