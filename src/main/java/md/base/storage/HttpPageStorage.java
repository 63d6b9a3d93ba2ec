/*
 * Points the two file systems of SimplePageStorage at one HTTP base URL: raw HTML goes under
 * baseUrl/html and pure text under baseUrl/content, both with the same keyName. The three
 * constructors differ only in the compression and encoding settings they pass up.
 */
package md.base.storage;

import md.base.fs.FileSystemFactory;
import md.base.fs.utils.Misc;
import md.base.storage.test.TestCase;

public class HttpPageStorage extends SimplePageStorage {
	private String url;
	
	public String getUrl(){ return url; }
	
	@Override
	public boolean equals(Object obj){
		// Two storages are equal when their trimmed base URLs match, whatever their compression or
		// encoding.
		HttpPageStorage storage = (HttpPageStorage)obj;
		return url.equals( storage.getUrl() );
	}
	
	public HttpPageStorage(String baseUrl, String keyName) throws Exception {
		super();
		url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
		htmlFileSystem = FileSystemFactory.createHttpFileSystem(url + "/html", keyName);
		contentFileSystem = FileSystemFactory.createHttpFileSystem(url + "/content", keyName);
	}
	
	public HttpPageStorage(String baseUrl, String keyName, boolean comp) throws Exception {
		super(comp);
		url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
		htmlFileSystem = FileSystemFactory.createHttpFileSystem(url + "/html", keyName);
		contentFileSystem = FileSystemFactory.createHttpFileSystem(url + "/content", keyName);
	}
	
	public HttpPageStorage(String baseUrl, String keyName, boolean comp, String encoding) throws Exception {
		super(comp, encoding);
		url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
		htmlFileSystem = FileSystemFactory.createHttpFileSystem(url + "/html", keyName);
		contentFileSystem = FileSystemFactory.createHttpFileSystem(url + "/content", keyName);
	}
	
	/**
	 * Runs a put, get and delete round trip of a 10240-character random page, keyed by the MD5 of
	 * a sample URL, against the first argument or a built-in base URL.
	 */
	public static void main(String[] argv)
	{	
		try{
			String baseUrl = argv.length > 0 ? argv[0] : "http://203.0.113.7:212/HBaseDfs0/dfs";
			HttpPageStorage storage = new HttpPageStorage(baseUrl, "key");
			String url = "http://sample.example/blog/84867";
			String html = TestCase.RandomString(10240);
			String urlMd5 = Misc.MD5(url);
			System.out.println("key="+urlMd5);
			boolean pureText = false;
			boolean success = false;
			
			success = storage.put(urlMd5, html, pureText);
			System.out.println(success);
			String content = storage.get(urlMd5, pureText);
			System.out.println(content);
			storage.delete(urlMd5, pureText);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
