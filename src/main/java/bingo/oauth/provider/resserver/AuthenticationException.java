/*
 * Unchecked exception for a failed token check that keeps the HTTP connection and takes its status
 * code from that connection's response.
 */
package bingo.oauth.provider.resserver;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AuthenticationException extends RuntimeException{

	private static final long serialVersionUID = -7868857370289188566L;

	protected HttpURLConnection httpURLConnection;

	public HttpURLConnection getHttpURLConnection() {
		return httpURLConnection;
	}


	/** 与auth server 返回 Http 错误码一致 */
	protected int httpErrorCode=400;

	public int getHttpErrorCode() {
		return httpErrorCode;
	}

	public AuthenticationException(HttpURLConnection _connection,String msg) {
		super(msg);
		// getResponseCode can do I/O, and an IOException is rethrown wrapped in a
		// RuntimeException, so building this exception can itself throw.
		try {
			this.httpErrorCode=_connection.getResponseCode();
			this.httpURLConnection=_connection;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


}
