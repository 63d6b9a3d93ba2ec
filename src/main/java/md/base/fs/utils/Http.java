/*
 * Sends single PUT, GET and DELETE requests over HttpURLConnection with 30-second connect and read
 * timeouts, and turns any response code other than 200 into an HttpException carrying that code.
 * The class holds no state, and its constants are the codes HttpException maps to messages.
 */
package md.base.fs.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
	public static final int HTTP_CODE_OK = 200;
	/**
	 * Codes 300 to 304 stand for file-level outcomes of the storage server, not their usual HTTP
	 * meanings.
	 */
	public static final int HTTP_CODE_FILE_NOT_FOUND = 300;
	public static final int HTTP_CODE_FILE_AREADY_EXISTS = 301;
	public static final int HTTP_CODE_FAIL_PUT_FILE = 302;
	public static final int HTTP_CODE_FAIL_DEL_FILE = 303;
	public static final int HTTP_CODE_FAIL_READ_FILE = 304;
	public static final int HTTP_CODE_BAD_REQUEST = 400;
	public static final int HTTP_CODE_BAD_REQUEST_LENGTH = 401;
	public static final int HTTP_CODE_SERVICE_UNAVAILABLE = 404;
	public static final int HTTP_CODE_SERVER_UNAVAILABLE = 503;
	
	public static void put(String url, byte[] content) throws Exception
	{
		URL urlPage = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) urlPage.openConnection();
		connection.setRequestMethod("PUT");
		connection.setConnectTimeout(30*1000);
		connection.setReadTimeout(30*1000);
		
		// The body length is declared up front, so an empty array sends Content-Length 0.
		connection.setRequestProperty("Content-Length", Integer.toString(content.length));
		connection.setDoOutput(true);
	
		OutputStream out = connection.getOutputStream();
		InputStream in = new ByteArrayInputStream(content);
		try {
			Misc.readStream(in, out);
		} finally {
			// The output stream is closed before getResponseCode so the whole body is sent before
			// the response is read.
			out.close();
		}
	
		int code = connection.getResponseCode();
		if(HTTP_CODE_OK != code)
		{
			throw new HttpException(code);
		}
	}

	public static byte[] get(String url) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		URL urlPage = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) urlPage.openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(30*1000);
		connection.setReadTimeout(30*1000);
		
		int code = connection.getResponseCode();
		if(HTTP_CODE_OK != code)
		{
			throw new HttpException(code);
		}
		
		// A missing length reads as -1 and an empty body as 0; both are rejected with code 401, so
		// get never returns an empty array.
		int length = connection.getContentLength();
		if(length <= 0)
		{
			throw new HttpException(HTTP_CODE_BAD_REQUEST_LENGTH);
		}
		
        InputStream in = connection.getInputStream();
		try {
			Misc.readStream(in, out, length);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
	
	public static void delete(String url) throws Exception
	{
		URL urlPage = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) urlPage.openConnection();
		connection.setConnectTimeout(30*1000);
		connection.setReadTimeout(30*1000);
		
		connection.setRequestMethod("DELETE");
		// getResponseCode is what sends the request and waits for the reply.
		int code = connection.getResponseCode();
		if(HTTP_CODE_OK != code)
		{
			throw new HttpException(code);
		}
	}
}
