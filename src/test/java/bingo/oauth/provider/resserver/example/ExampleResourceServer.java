/*
 * Runs a Jetty server with the authentication filter on every path for plain requests and one
 * servlet that reports the result. On success, the filter subclass stores the Authentication as a
 * request attribute keyed by the Authentication class name. The servlet reads it back under the
 * same key and prints client, user, client-only flag and expiry, or "unauthenticated" when the
 * attribute is absent. start passes both check endpoints and the cache settings to the filter as
 * init parameters. main falls back to local default URLs and port 8080.
 */
package bingo.oauth.provider.resserver.example;

import bingo.oauth.provider.resserver.Authentication;
import bingo.oauth.provider.resserver.auth.OAuthAuthentication;
import bingo.oauth.provider.resserver.filter.AbstractOAuthAuthenticationProcessingFilter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * An example resource server: the filter on every path, as a web.xml would register it, and a
 * servlet that tells who the request was authenticated as.
 */
public class ExampleResourceServer {

	public static class ExampleFilter extends
			AbstractOAuthAuthenticationProcessingFilter {

		@Override
		protected void successfulAuthentication(HttpServletRequest request,
				HttpServletResponse response, Authentication authResult) {
			request.setAttribute(Authentication.class.getName(), authResult);
		}

	}

	public static class ExampleServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			// The cast throws for any Authentication that is not an OAuthAuthentication.
			OAuthAuthentication authentication = (OAuthAuthentication) request
					.getAttribute(Authentication.class.getName());
			response.setContentType("text/plain");
			// The attribute is absent when successfulAuthentication never ran, for example on a
			// request without credentials.
			if (authentication == null) {
				response.getWriter().println("unauthenticated");
				return;
			}
			// When the answer carried no expiry, the property is null and prints as
			// "expiresIn=null".
			response.getWriter().println(
					"client=" + authentication.getClientPrincipal() + " user="
							+ authentication.getUserPrincipal() + " clientOnly="
							+ authentication.isClientOnly() + " expiresIn="
							+ authentication.getPorperty("accessTokenExpiresIn"));
		}

	}

	public static Server start(int port, String oauth2TokenCheckEndpoint,
			String oauth1TokenCheckEndpoint, ExampleFilter filter)
			throws Exception {
		// The filter instance comes from the caller, so tests can pass a subclass or one with
		// extra managers already added.
		FilterHolder holder = new FilterHolder(filter);
		holder.setInitParameter("oauth2TokenCheckEndpoint", oauth2TokenCheckEndpoint);
		holder.setInitParameter("oauth1TokenCheckEndpoint", oauth1TokenCheckEndpoint);
		// Flush interval and cache size for the filter, passed as strings like the endpoints.
		holder.setInitParameter("flushInterval", "100");
		holder.setInitParameter("topCacheSize", "1000");

		ServletContextHandler context = new ServletContextHandler();
		// Only REQUEST dispatches pass through the filter, not forwards or includes.
		context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ExampleServlet.class, "/*");
		// Port 0 binds a free port, which callers read back from the connector.
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String oauth2 = args.length > 1 ? args[1] : "http://localhost:8081/oauth2/check";
		String oauth1 = args.length > 2 ? args[2] : "http://localhost:8081/oauth1/check";
		start(port, oauth2, oauth1, new ExampleFilter()).join();
	}

}
