/*
 * Keeps each page as bytes keyed by its MD5, using the content file system for pure text and the
 * HTML one otherwise. put encodes the string with contentEncoding and optionally compresses it,
 * get undoes those steps in reverse order, and delete only routes the key. The file systems start
 * null here and are assigned by subclasses such as HttpPageStorage.
 */
package md.base.storage;

import java.io.IOException;

import md.base.fs.FileSystem;
import md.base.fs.utils.Misc;

/**
 * Stores page HTML or pure text in separate file systems.
 * */
public class SimplePageStorage implements PageStorage {
	/**
	 * Must match the setting used when a page was written, since get decompresses only when it is
	 * true.
	 */
	protected boolean compressed;
	//The text encoding of content
	protected String contentEncoding;
	protected FileSystem htmlFileSystem;
	protected FileSystem contentFileSystem;
	
	/**
	 * Defaults to compressed storage with gbk encoding.
	 */
	public SimplePageStorage(){
		this.compressed = true;
		this.contentEncoding = "gbk";
		htmlFileSystem = null;
		contentFileSystem = null;
	}
	
	public SimplePageStorage(boolean comp){
		this.compressed = comp;
		this.contentEncoding = "gbk";
		htmlFileSystem = null;
		contentFileSystem = null;
	}
	
	public SimplePageStorage(boolean comp, String encoding){
		this.compressed = comp;
		this.contentEncoding = encoding;
		htmlFileSystem = null;
		contentFileSystem = null;
	}
	
	public boolean getCompress(){ return this.compressed; }
	public String getContentEncoding(){ return this.contentEncoding; }
	
	@Override 
	public void close() throws IOException {
		// Each file system is closed only if a subclass set it, so closing a bare instance does
		// nothing.
		if(null != htmlFileSystem)
			htmlFileSystem.close();
		if(null != contentFileSystem)
			contentFileSystem.close();
	}
	
	public boolean put(String md5, String content) throws Exception {
		boolean pureText = false;
		return this.put(md5, content, pureText);
	}
	
	public boolean put(String md5, String content, boolean pureText) throws Exception {
		// The shorter put overloads default replace to false and pureText to false.
		return this.put(md5, content, false, pureText);
	}
	
	@Override
	public boolean put(String md5, String content, boolean replace, boolean pureText) throws Exception {
		// Encoding happens before compression, and get reverses the order: decompress first, then
		// decode with the same encoding.
		byte[] contentBytes = content.getBytes(this.contentEncoding);
		
		if(compressed)
		{
			contentBytes = Misc.Compress(contentBytes);
		}
		
		boolean success = false;
		if(pureText) {
			success = this.contentFileSystem.put(md5, contentBytes, replace);
		}else{
			success = this.htmlFileSystem.put(md5, contentBytes, replace);
		}
		return success;
	}

	public String get(String md5) throws Exception {
		boolean pureText = false;
		return this.get(md5, pureText);
	}
	
	@Override
	public String get(String md5, boolean pureText) throws Exception {
		
		byte[] contentBytes = null;
		if(pureText) {
			contentBytes = this.contentFileSystem.get(md5);
		}else{
			contentBytes = this.htmlFileSystem.get(md5);
		}
		if(compressed)
		{
			contentBytes = Misc.Decompress(contentBytes);
		}
		return new String(contentBytes, this.contentEncoding);
	}
	
	public void delete(String md5) throws Exception {
		boolean pureText = false;
		this.delete(md5, pureText);
	}
	
	@Override
	public void delete(String md5, boolean pureText) throws Exception {
		
		if(pureText) {
			this.contentFileSystem.delete(md5);
		}else{
			this.htmlFileSystem.delete(md5);
		}
	}
}
