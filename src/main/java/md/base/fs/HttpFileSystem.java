package md.base.fs;

import md.base.fs.utils.Http;
import md.base.fs.utils.Misc;

/**
 * 基于Http协议的文件系统
 */
public class HttpFileSystem implements FileSystem {
	protected String baseUrl;
	protected String keyParamName;

	/**
	 * 构造函数
	 * @param baseUrl 请求的url地址
	 * @param keyParamName 参数名
	 */
	public HttpFileSystem(String baseUrl, String keyParamName)
	{
		this.baseUrl = baseUrl;
		this.keyParamName = keyParamName;
	}
	
	/**
	 * 关闭文件系统，HttpFileSystem 不需要进行动作
	 */
	public void close()
	{
	}
	
	@Override 
	public String toString()
	{
		return "class name: HttpFileSystem\noptions: baseUrl = " + baseUrl + "\n         keyParamName = " + keyParamName;
	}
	
	/**
	 * 拼接成 baseUrl + "?" + keyParamName + "=" + key + "&rep=true" 形式
	 * @param key 要访问的 key 
	 * @param replace 是否允许替换
	 * @return 返回拼接好的字符串
	 */
	private String getUrlString(String key, boolean replace)
	{
		// With keyParamName "key" and key K, the result is baseUrl + "?key=K&rep=false"; the key
		// is not escaped.
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append("?");
		url.append(keyParamName);
		url.append("=");
		url.append(key);
		url.append("&rep=");
		if (replace)
			url.append("true");
		else
			url.append("false");

		return url.toString();
	}
	
	public boolean put(String key, byte[] content, boolean replace) throws Exception
	{
		// 验证 key 是 md5 生成的，以避免构造非法 url
		Misc.validateMd5BasedKey(key);
		
		// Returns true whenever Http.put returns normally; replace is passed to the server as the
		// rep parameter.
		String url = getUrlString(key, replace);
		Http.put(url, content);
		return true;
	}
	
	public byte[] get(String key) throws Exception
	{
		// 验证 key 是 md5 生成的，以避免构造非法 url
		Misc.validateMd5BasedKey(key);
		// 拼接 url 并读取
		String url = getUrlString(key, false);
		// The rep flag only matters for put, so get and delete send false.
		return Http.get(url);
	}
	
	public void delete(String key) throws Exception
	{
		// 验证 key 是 md5 生成的，以避免构造非法 url
		Misc.validateMd5BasedKey(key);
		// 拼接 url 并删除
		Http.delete(getUrlString(key, false));
	}
}
