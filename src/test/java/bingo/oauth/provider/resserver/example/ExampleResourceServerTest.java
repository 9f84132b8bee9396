/*
 * Runs the example server against a local token check server loaded from stubs/tokens.properties,
 * both on free ports. The check server prints "path token" for each POST, and System.out is
 * captured into checks during every test. That lets count tell which endpoint was asked and how
 * often, which also shows whether an answer came from the cache. The tests cover OAuth2 tokens in
 * a header or parameter, OAuth1 credentials, a refused token, a request without credentials,
 * expiry-dependent caching, and a filter subclass that exempts paths and adds a manager.
 */
package bingo.oauth.provider.resserver.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bingo.oauth.provider.resserver.auth.OAuth2AuthenticationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tokencheck.TokenCheckServer;

/**
 * Runs the example in Jetty against the token check stand-in; what the stand-in prints tells which
 * endpoint was asked and how often.
 */
public class ExampleResourceServerTest {

	/**
	 * Kept so stop can put the real console back.
	 */
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream checks = new ByteArrayOutputStream();
	private Server tokenCheck;
	private Server example;

	@Before
	public void start() throws Exception {
		// Autoflush makes each println from the check server land in checks at once.
		System.setOut(new PrintStream(checks, true));
		tokenCheck = TokenCheckServer.start(0, "stubs/tokens.properties");
		// endpoint only works here because tokenCheck is already started and bound.
		example = ExampleResourceServer.start(0, endpoint("/oauth2/check"),
				endpoint("/oauth1/check"), new ExampleResourceServer.ExampleFilter());
	}

	@After
	public void stop() throws Exception {
		System.setOut(console);
		example.stop();
		tokenCheck.stop();
	}

	@Test
	public void oauth2TokenInHeaderOrParameterReachesTheServlet() throws Exception {
		// The scheme is lowercase "bearer" here and still recognised.
		assertEquals("client=webapp user=alice clientOnly=false expiresIn=3600",
				body(get(example, "/", "bearer user-token")));
		// A client-only token has an empty user principal, printed as "user=".
		assertEquals("client=batch-job user= clientOnly=true expiresIn=3600",
				body(get(example, "/?access_token=client-token", null)));
		assertEquals(1, count("/oauth2/check user-token"));
		assertEquals(1, count("/oauth2/check client-token"));
	}

	@Test
	public void oauth1CredentialsAreCheckedAtTheOAuth1EndpointEveryTime() throws Exception {
		assertEquals("client=webapp user=alice clientOnly=false expiresIn=3600",
				body(get(example, "/", "OAuth user-token")));
		assertEquals("client=batch-job user= clientOnly=true expiresIn=3600",
				body(get(example, "/?oauth_consumer_key=client-token", null)));
		// A third identical request: the count of 2 shows OAuth1 answers are checked again each
		// time.
		body(get(example, "/", "OAuth user-token"));
		assertEquals(2, count("/oauth1/check user-token"));
		assertEquals(1, count("/oauth1/check client-token"));
		// The substring matches every OAuth2 check line, so 0 means none was made.
		assertEquals(0, count("/oauth2/check"));
	}

	@Test
	public void refusedTokenGetsTheEndpointsAnswerAndNeverReachesTheServlet() throws Exception {
		// "unknown-token" is not in the token file, so the check endpoint answers 401.
		HttpURLConnection connection = get(example, "/", "Bearer unknown-token");
		assertEquals(401, connection.getResponseCode());
		// The status, header, content type and body all come from the check endpoint's refusal.
		assertEquals("Bearer error=\"invalid_token\"",
				connection.getHeaderField("WWW-Authenticate"));
		assertTrue(connection.getContentType().startsWith("application/json"));
		assertEquals("{\"error\":\"invalid_token\",\"error_description\":\"unknown access token\"}",
				body(connection));
	}

	@Test
	public void requestWithoutCredentialsReachesTheServletUnauthenticated() throws Exception {
		assertEquals("unauthenticated", body(get(example, "/", null)));
		// No output at all means no endpoint was asked.
		assertEquals("", checks.toString());
	}

	@Test
	public void expiringOAuth2AnswerIsServedFromCacheOthersAreCheckedEachTime() throws Exception {
		// The first request fills the cache, so the second one makes no further check.
		body(get(example, "/", "Bearer user-token"));
		assertEquals("client=webapp user=alice clientOnly=false expiresIn=3600",
				body(get(example, "/", "Bearer user-token")));
		assertEquals(1, count("/oauth2/check user-token"));

		// plain-token has no expiry, so each of the two requests is checked (count 2).
		body(get(example, "/", "Bearer plain-token"));
		assertEquals("client=webapp user=bob clientOnly=false expiresIn=null",
				body(get(example, "/", "Bearer plain-token")));
		assertEquals(2, count("/oauth2/check plain-token"));
	}

	@Test
	public void exemptedRequestsPassAndManagersAddedBeforeInitAreAskedFirst() throws Exception {
		// Requests under /public skip authentication even when they carry an unknown token.
		ExampleResourceServer.ExampleFilter filter = new ExampleResourceServer.ExampleFilter() {
			@Override
			protected boolean requiresAuthentication(HttpServletRequest request) {
				return !request.getRequestURI().startsWith("/public");
			}
		};
		// Added before Jetty initialises the filter, this manager is asked before the built-in
		// OAuth2 one, so /oauth2/check sees nothing.
		filter.addAuthenticationManager(new OAuth2AuthenticationManager(
				endpoint("/extra/check")));
		Server extended = ExampleResourceServer.start(0, endpoint("/oauth2/check"),
				endpoint("/oauth1/check"), filter);
		try {
			assertEquals("unauthenticated",
					body(get(extended, "/public", "Bearer unknown-token")));
			assertEquals("client=webapp user=alice clientOnly=false expiresIn=3600",
					body(get(extended, "/private", "Bearer user-token")));
			assertEquals(1, count("/extra/check user-token"));
			assertEquals(0, count("/oauth2/check"));
			assertEquals(0, count("unknown-token"));
		} finally {
			extended.stop();
		}
	}

	private String endpoint(String path) {
		return "http://localhost:" + port(tokenCheck) + path;
	}

	private static int port(Server server) {
		// The first connector is a ServerConnector, and getLocalPort gives the port actually bound
		// when 0 was asked for.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * A plain GET; the request is only sent when the response is first read.
	 */
	private static HttpURLConnection get(Server server, String pathAndQuery,
			String authorization) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"
				+ port(server) + pathAndQuery).openConnection();
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		// getInputStream throws for status 400 and above, so those responses are read from the
		// error stream.
		InputStream in = connection.getResponseCode() < 400 ? connection
				.getInputStream() : connection.getErrorStream();
		// "\\A" makes the whole stream a single token, and trim drops the servlet's trailing line
		// break.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next().trim() : "";
		scanner.close();
		return body;
	}

	private int count(String check) {
		int count = 0;
		// Matches substrings, so a path alone counts every check at that endpoint.
		for (String line : checks.toString().split("\n")) {
			if (line.contains(check)) {
				++count;
			}
		}
		return count;
	}

}
