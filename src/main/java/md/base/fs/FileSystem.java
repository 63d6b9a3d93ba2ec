package md.base.fs;

import java.io.Closeable;

/**
 * 抽象文件系统接口类
 */
public interface FileSystem extends Closeable{
	/**
	 * 向文件系统中存入一个文件
	 * @param key 用以标识的键
	 * @param content 文件的内容
	 * @param replace 是否替换，true表示替换，false表示不替换
	 * @return 如果文件已存在并且不替换，则返回false，其他情况返回true
	 * @throws Exception 异常
	 */
	public boolean put(String key, byte[] content, boolean replace) throws Exception;
	
	/**
	 * 从文件系统中读取一个文件
	 * @param key 用以标识的键
	 * @return 文件内容
	 * @throws Exception 异常
	 */
	public byte[] get(String key) throws Exception;
	
	/**
	 * 从文件系统中删除一个文件
	 * @param key 用以标识的键
	 * @throws Exception 异常
	 */
	public void delete(String key) throws Exception;
}
