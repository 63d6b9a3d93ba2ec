/*
 * Maps each key to a file whose path is baseDir followed directly by the key, and writes, reads
 * and deletes whole files as byte arrays. The constructor requires baseDir to exist. Every data
 * method resolves its path through resolveFile, which rejects keys containing a ".." segment, and
 * each method opens and closes its own stream, so baseDir is the only state shared between calls.
 */
package md.base.fs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import md.base.fs.utils.Misc;

/**
 * 抽象的本地文件系统，即以一个文件夹作为文件系统保存文件
 */
public class LocalFileSystem implements FileSystem {
	/**
	 * Used as a raw string prefix with no separator added: baseDir "/data" and key "x" resolve to
	 * "/datax".
	 */
	protected String baseDir; // 基础文件夹路径
	
	/**
	 * 构造函数
	 * @param baseDir 文件系统根路径
	 * @throws FileNotFoundException 基路径不存在抛出异常
	 */
	public LocalFileSystem(String baseDir) throws FileNotFoundException
	{
		this.baseDir = baseDir;
		
		final File file = new File(this.baseDir);
		// Only existence is checked; a regular file at this path passes too.
		if (file.exists() == false)
			throw new FileNotFoundException("Directory '" + this.baseDir + "' does not exist.");
	}
	
	/**
	 * 关闭文件系统，文件系统不需要进行动作
	 */
	public void close()
	{
	}
	
	@Override 
	public String toString()
	{
		return "class name: LocalFileSystem\noption: baseDir = " + baseDir;
	}
	
	/* 构造 key 对应的文件，key 中不允许出现上级目录 ".."
	 */
	private File resolveFile(String key)
	{
		if (key != null)
		{
			// Splits on both "/" and "\" and compares whole segments, so "a/../b" and "a\..\b" are
			// rejected while "a..b" is accepted.
			for (String part : key.split("[/\\\\]"))
			{
				if (part.equals(".."))
					throw new IllegalArgumentException("Invalid key '" + key + "'.");
			}
		}
		return new File(baseDir + key);
	}
	
	/* 保存文件，路径为 baseDir 与 key 直接拼接
	 */
	public boolean put(String key, byte[] content, boolean replace) throws Exception
	{
		// 构造输出文件
		final File file = resolveFile(key);
		// The existence check and the write are separate steps; with replace true,
		// FileOutputStream truncates and overwrites any existing file.
		if(replace == false && file.exists())
			return false;
		FileOutputStream out = null;
		try
		{
			// 保存文件
			out = new FileOutputStream(file);
			// Parent directories are not created here; if they are missing, the FileOutputStream
			// constructor throws FileNotFoundException.
			out.write(content);
		}
		finally
		{
			// 关闭流
			if(out != null)
			{
				out.close();
			}
		}
		return true;
	}
	
	/* 读取文件，路径为 baseDir 与 key 直接拼接
	 */
	public byte[] get(String key) throws Exception
	{
		// 构造输入文件
		final File file = resolveFile(key);
		// A missing key raises an exception rather than returning null, which is why
		// BackupFileSystem.get moves on to the next backend.
		if (file.exists() == false)
			throw new FileNotFoundException("File '" + file.getAbsolutePath() + "' does not exist.");

		// 以字节数组方式读取文件
		final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		// The stream is opened before the try block, so if opening throws there is nothing yet to
		// close.
		FileInputStream in = new FileInputStream(file);
		try
		{
			// 读取文件
			Misc.readStream(in, outBytes);
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}
		}
		return outBytes.toByteArray();
	}
	
	/* 删除文件，路径为 baseDir 与 key 直接拼接
	 */
	public void delete(String key) throws Exception
	{
		// 构造输入文件
		final File file = resolveFile(key);
		// Deleting a missing key is an error, not a silent no-op.
		if (file.exists() == false)
			throw new FileNotFoundException("File '" + file.getAbsolutePath() + "' does not exist.");
		
		// 删除文件
		if (file.delete() == false)
			throw new Exception("Can not delete file '" + file.getAbsolutePath() + "'.");
	}
	
	// 单元测试
	public static void main(String[] argv)
	{
		FileSystem fs = null;
		try
		{
			fs = new LocalFileSystem("I:/programdata/eclipse/mddfs/test/");
			
			// With replace false, a test.txt left over from an earlier run is not overwritten, and
			// get reads the old content.
			fs.put("test.txt", "hello world.".getBytes(), false);
			String content = new String(fs.get("test.txt"));
			System.out.println(content);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			try
			{
				fs.close();
			}
			catch(Exception ex)
			{
				
			}
		}
	}
}
