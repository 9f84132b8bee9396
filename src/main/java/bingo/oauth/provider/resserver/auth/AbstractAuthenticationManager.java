/*
 * Resolves a request to an Authentication by first asking the subclass's cache and, on a miss,
 * POSTing the request's access token as a form field to the subclass's check endpoint. A 200
 * reply's JSON object is parsed into a Map, which the subclass turns into an Authentication and
 * then caches. Any other status becomes an AuthenticationException that carries the connection and
 * the error body. I/O failures surface unchecked.
 */
package bingo.oauth.provider.resserver.auth;

import bingo.oauth.provider.resserver.Authentication;
import bingo.oauth.provider.resserver.AuthenticationException;
import bingo.oauth.provider.resserver.AuthenticationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Asks the token check endpoint about the request's token, unless the subclass's cache already
 * holds the answer.
 */
public abstract class AbstractAuthenticationManager implements
		AuthenticationManager {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	protected abstract String getAccessTokenCheckEndpoint();

	protected abstract Authentication parseAuthentication(Map result)
			throws AuthenticationException;

	protected abstract Authentication fromCache(HttpServletRequest request);

	protected abstract void toCache(Authentication authentication);

	public Authentication authenticate(HttpServletRequest request)
			throws AuthenticationException {

		// A non-null cache hit returns at once, so no HTTP call is made for it.
		Authentication authentication = fromCache(request);
		if (authentication != null) {
			return authentication;
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					getAccessTokenCheckEndpoint()).openConnection();
			connection.setRequestMethod("POST");
			// Without setDoOutput, getOutputStream below would refuse to hand out a request body
			// stream.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// URL-encoding keeps characters such as '+' or '&' in the token from splitting the
			// form; "a+b" is sent as "a%2Bb".
			out.write(("access_token=" + URLEncoder.encode(
					resolveAccessToken(request), "UTF-8")).getBytes("UTF-8"));
			out.close();

			// The filter copies this status, some of its headers and the body to the client.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// The error stream may be null, in which case read returns an empty body.
				throw new AuthenticationException(connection,
						read(connection.getErrorStream()));
			}

			authentication = parseAuthentication(objectMapper.readValue(
					connection.getInputStream(), Map.class));
			// Only answers with status 200 reach the cache.
			toCache(authentication);
			return authentication;
		} catch (IOException e) {
			// MalformedURLException is also an IOException, so a bad endpoint string ends up here
			// too.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drains the stream in 4096-byte chunks, closes it and decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

}
