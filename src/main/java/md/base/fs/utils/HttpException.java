package md.base.fs.utils;

public class HttpException extends Exception {

	private static final long serialVersionUID = -277273384410115543L;
	protected int code;

	/**
	 * With no code given, the exception reports 200.
	 */
	public HttpException()
	{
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
		case 200:
			str.append("OK");
			break;
		case 300:
			str.append("The file requeseted does not exist.");
			break;
		case 301:
			str.append("File already exists.");
		case 302:
			str.append("Fail to put file. ");
			break;
		case 303:
			str.append("Fail to delete file. The file requeseted does not exist.");
			break;
		case 400:
			str.append("Bad request.");
			break;
		case 401:
			str.append("Bad request. Request must have a Content-Length header.");
			break;
		case 404:
			str.append("Bad request. Page not found or service not available.");
			break;
		// Unlisted codes, such as 503, print only the number.
		default:
			break;
		}
		return str.toString();
	}
}
