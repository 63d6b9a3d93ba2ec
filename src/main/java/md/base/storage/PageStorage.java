package md.base.storage;

import java.io.Closeable;

/**
 * A page store keyed by a string. The pureText flag picks which stored form each call touches, so
 * a page can exist in one form and not the other.
 */
public interface PageStorage extends Closeable {

	/**
	 * Store a page.
	 * @param key - the key of page
	 * @param content - the content of page
	 * @param replace - replace existing file
	 * @param pureText - store text if pure text. Otherwise, content is raw HTML text.
	 * @return success - true if success. Otherwise, false.
	 * */
	public boolean put(String key, String content, boolean replace, boolean pureText) throws Exception;

	/**
	 * Get a page.
	 * @param key - the page key (MD5 of url)
	 * @param pureText - get text if pure text. Otherwise, content is raw HTML text.
	 * @return the page content.
	 * */
	public String get(String key, boolean pureText) throws Exception;
	
	/**
	 * Delete a page.
	 * @param key - the page key (MD5 of url)
	 * @param pureText - delete text if pure text. Otherwise, content is raw HTML text.
	 * */
	public void delete(String key, boolean pureText) throws Exception;
}
