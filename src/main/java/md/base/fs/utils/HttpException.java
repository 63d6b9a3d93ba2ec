/*
 * Carries the response code a remote HTTP call returned, and toString turns it into the class
 * name, the code and a message chosen by that code.
 */
package md.base.fs.utils;

public class HttpException extends Exception {

	private static final long serialVersionUID = -277273384410115543L;
	protected int code;

	public HttpException()
	{
		// With no argument the code is 200, which toString reports as OK.
		code = Http.HTTP_CODE_OK;
	}
	
	public HttpException(int c)
	{
		code = c;
	}
	
	public int getCode()
	{
		return code;
	}
	
	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append(this.getClass().toString());
		str.append(": The remote Http server return code: ");
		str.append(code);
		str.append(". ");
		switch(code)
		{
		case Http.HTTP_CODE_OK:
			str.append("OK");
			break;
		case Http.HTTP_CODE_FILE_NOT_FOUND:
			str.append("The file requeseted does not exist.");
			break;
		case Http.HTTP_CODE_FILE_AREADY_EXISTS:
			str.append("File already exists.");
		case Http.HTTP_CODE_FAIL_PUT_FILE:
			str.append("Fail to put file. ");
			break;
		case Http.HTTP_CODE_FAIL_DEL_FILE:
			str.append("Fail to delete file. The file requeseted does not exist.");
			break;
		case Http.HTTP_CODE_BAD_REQUEST:
			str.append("Bad request.");
			break;
		case Http.HTTP_CODE_BAD_REQUEST_LENGTH:
			str.append("Bad request. Request must have a Content-Length header.");
			break;
		case Http.HTTP_CODE_SERVICE_UNAVAILABLE:
			str.append("Bad request. Page not found or service not available.");
			break;
		// Codes with no case, such as 503 or 304, end the text with just the number.
		default:
			break;
		}
		return str.toString();
	}
}
