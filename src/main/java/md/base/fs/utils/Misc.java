/*
 * Byte-level helpers for the storage code. Streams are copied either to their end or for an exact
 * byte count. Keys are checked to be 32 hex digits, text is hashed to that same form with MD5, and
 * data is gzipped and gunzipped, with Decompress reusing readStream to drain the GZIP stream.
 */
package md.base.fs.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 杂项工具函数：流拷贝、md5 键校验、md5 计算与压缩
 */
public class Misc {
	/**
	 * 将输入流拷贝到输出流，直到输入流结束
	 */
	public static void readStream(InputStream in, OutputStream out) throws Exception
	{
		// A single 4096-byte buffer bounds memory per call; read may fill less than the buffer, so
		// only count bytes are written on each pass.
		byte[] buffer = new byte[4096];
		int count;
		while((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
	}
	
	/**
	 * 从输入流拷贝 length 个字节到输出流，流提前结束时抛出异常
	 */
	public static void readStream(InputStream in, OutputStream out, int length) throws Exception
	{
		byte[] buffer = new byte[4096];
		while(length > 0)
		{
			// Math.min stops the read from taking bytes past length, so a longer stream is left
			// just after them: length 5000 reads 4096, then 904.
			int count = in.read(buffer, 0, Math.min(buffer.length, length));
			// A -1 before length reaches zero means the stream was short, and the message gives
			// how many bytes were still owed.
			if(count == -1)
				throw new EOFException("Stream ended " + length + " bytes before the declared length.");
			out.write(buffer, 0, count);
			length -= count;
		}
	}
	
	/**
	 * 校验 key 是由 md5 生成的，即 32 位十六进制数字（大小写均可）
	 */
	public static void validateMd5BasedKey(String key) throws Exception
	{
		// matches must cover the whole string, so 31 or 33 digits, or any non-hex character, fail;
		// null is tested first and reported as 'null'.
		if(key == null || !key.matches("[0-9a-fA-F]{32}"))
			throw new Exception("Key '" + key + "' is not MD5 based.");
	}
	
	/**
	 * 计算文本的 md5，返回 32 位小写十六进制字符串
	 */
	public static String MD5(String text) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// Signum 1 keeps the number non-negative, and %032x pads with leading zeros, so a digest
		// starting with a zero byte still yields 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}
	
	/**
	 * 用 GZIP 压缩数据
	 */
	public static byte[] Compress(byte[] data) throws Exception
	{
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(outBytes);
		out.write(data);
		// close writes the gzip trailer, so outBytes is only complete after it.
		out.close();
		return outBytes.toByteArray();
	}
	
	/**
	 * 解压 Compress 压缩的数据
	 */
	public static byte[] Decompress(byte[] data) throws Exception
	{
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		readStream(new GZIPInputStream(new ByteArrayInputStream(data)), outBytes);
		return outBytes.toByteArray();
	}
}
