/*
 * Fans FileSystem operations out over an ordered list of backends registered with AddFileSystem:
 * put writes to each in turn, get reads from the first backend that yields data, and delete and
 * close visit every backend. Each operation prints the exceptions it catches and keeps only the
 * last one, rethrowing it after the loop. In put, get and delete a later successful call clears
 * that saved exception, so what is rethrown comes from the final backend attempted.
 */
package md.base.fs;

import java.io.IOException;
import java.util.ArrayList;

import md.base.fs.utils.Http;
import md.base.fs.utils.HttpException;

/**
 * 备份文件系统，当前问题，无法同步数据到多个文件系统中
 * 用此文件系统遍历数据时，可能有些文件丢失了，因为有些文件只保存在部分文件系统中。
 */
public class BackupFileSystem implements FileSystem {
	/**
	 * List order is the order in which every operation visits the backends; with an empty list put
	 * returns false, get returns null, and delete and close do nothing.
	 */
	ArrayList<FileSystem> fsGroup = new ArrayList<FileSystem>(); // 文件系统数组
	
	/**
	 * 添加文件系统
	 * @param fs 文件系统
	 */
	public void AddFileSystem(FileSystem fs)
	{
		if (fs != null)
			fsGroup.add(fs);
	}
	
	public void close() throws IOException
	{
		// 抛出最后一个异常
		IOException lastException = null;
		// Every backend gets its close call even when an earlier one throws; only the last
		// IOException is rethrown, after the loop ends.
		for (FileSystem fs : fsGroup) {
			// 大部分文件系统没再重载 close，应该不会出异常
			try {
				fs.close();
			} catch(IOException ex) {
				lastException = ex; // 保存异常
				ex.printStackTrace(); // 打印异常
			}
		}
		// 抛出异常
		if (lastException != null)
			throw lastException;
	}
	
	public boolean put(String key, byte[] content, boolean replace) throws Exception
	{
		boolean success = false; // 是否保存成功
		Exception lastException = null; // 保存最后一个异常
		for (FileSystem fs : fsGroup) {
			// Only HttpException is caught below, so any other exception leaves put at once and
			// the remaining backends are not written.
			try {
				success = fs.put(key, content, replace);
				// A success here drops an error saved from an earlier backend, so put can return
				// true even though that backend holds no copy.
				lastException = null; // 重置异常
				// 保存成功时继续写入下一个文件系统，否则停止
				if(!success)
					break;
			} catch(HttpException ex) {
				lastException = ex; // 保存异常
				ex.printStackTrace(); // 打印异常
				// 异常代码为 301 的时候，属于已存在异常，此时不再尝试其他文件系统
				if(ex.getCode() == Http.HTTP_CODE_FILE_AREADY_EXISTS)
					break;
			}
		}
		
		// 抛出最后一个异常
		if (lastException != null)
			throw lastException;
		return success;
	}
	
	public byte[] get(String key) throws Exception
	{
		Exception lastException = null; // 保存最后一个异常
		byte[] content = null; // 缓存读取到的数据
		for (FileSystem fs : fsGroup) {
			try {
				// The first non-null result ends the loop; a backend that returns null or throws
				// makes the next one be tried.
				content = fs.get(key);
				lastException = null; // 重置异常
				if(content != null)
					break;
			} catch(Exception ex) {
				lastException = ex; // 保存异常
				ex.printStackTrace(); // 打印异常
			}
		}
		
		// 抛出最后一个异常
		if (lastException != null)
			throw lastException;
		return content;
	}
	
	public void delete(String key) throws Exception
	{
		// 删除所有文件系统中数据
		Exception lastException = null; // 保存最后一个异常
		for (FileSystem fs : fsGroup) {
			try {
				// Only HttpException is caught, so any other exception stops the loop and the
				// later backends keep the key.
				fs.delete(key);
				lastException = null; // 重置异常
			} catch(HttpException ex) {
				lastException = ex; // 保存异常
				ex.printStackTrace(); // 打印异常
			}
		}
		
		// 抛出最后一个异常
		if (lastException != null)
			throw lastException;
	}
}
