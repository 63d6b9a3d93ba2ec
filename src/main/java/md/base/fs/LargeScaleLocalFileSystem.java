/*
 * Spreads files over a three-level directory tree under baseDir, naming each level after the next
 * two characters of the key, so files do not all pile up in one folder. Each of put, get and
 * delete validates the key, builds the prefix with getRelativePath and hands prefix plus key to
 * the same-named LocalFileSystem method. put also creates the prefix directories before writing.
 */
package md.base.fs;

import java.io.File;
import java.io.FileNotFoundException;

import md.base.fs.utils.Misc;

/**
 * 适应大数据量文件系统，即会自动根据文件名分配三级子目录
 */
public class LargeScaleLocalFileSystem extends LocalFileSystem {

	// 当key为"0c2d4fb2214c611e02414e16b6526b9d"的时候
	// 生成的relativePath为"0c/2d/4f/"
	protected static String getRelativePath(String key) throws Exception
	{
		// 文件名最好是md5构造出来的，以避免生成太多子目录
		Misc.validateMd5BasedKey(key);
		
		// Only the first six characters matter; a key shorter than six that got past validation
		// would make substring throw StringIndexOutOfBoundsException.
		final StringBuilder path = new StringBuilder();
		path.append(key.substring(0, 2));
		path.append("/");
		path.append(key.substring(2, 4));
		path.append("/");
		path.append(key.substring(4, 6));
		path.append("/");
		return path.toString();
	}
	
	/**
	 * 构造函数
	 * @param baseDir 文件系统根路径
	 * @throws FileNotFoundException 基路径不存在抛出异常
	 */
	public LargeScaleLocalFileSystem(String baseDir) throws FileNotFoundException
	{
		super(baseDir);
	}
	
	public boolean put(String key, byte[] content, boolean replace) throws Exception
	{
		String relativePath = getRelativePath(key);

		// 建立文件夹
		final String path = baseDir + relativePath;
		File file = new File(path);
		// exists is checked first because mkdirs returns false for a directory that is already
		// there.
		if ((file.exists() == false) && (file.mkdirs() == false))
			throw new Exception("Can not make directory '" + file.getAbsolutePath() + "'.");
		
		// The prefixed key still goes through LocalFileSystem's ".." check and plain concatenation
		// with baseDir.
		String newKey = relativePath + key;
		return super.put(newKey, content, replace);
	}
	
	public byte[] get(String key) throws Exception
	{	
		String relativePath = getRelativePath(key);
		
		String newKey = relativePath + key;
		// No directories are created on read, so a missing prefix directory surfaces as
		// FileNotFoundException from LocalFileSystem.get.
		return super.get(newKey);
	}
	
	public void delete(String key) throws Exception
	{
		String relativePath = getRelativePath(key);
		
		String newKey = relativePath + key;
		// Only the file is removed; the prefix directories stay even when they become empty.
		super.delete(newKey);
	}
	
	// 单元测试
	public static void main(String[] argv)
	{
		FileSystem fs = null;
		try
		{
			fs = new LargeScaleLocalFileSystem("I:/programdata/eclipse/mddfs/test/");
			
			String url = "http://blog.example/entry/1";
			String urlMd5 = Misc.MD5(url);
			fs.put(urlMd5, "hello world.".getBytes(), false);
			
			String content = new String(fs.get(urlMd5));
			System.out.println(content);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			try
			{
				// fs is null here if the constructor threw, and the resulting NullPointerException
				// is swallowed.
				fs.close();
			}
			catch(Exception ex)
			{
				
			}
		}
	}
}
