/*
 * A stand-in for the authorization server's token check endpoint, which cannot be had here. It is
 * not that server: it issues nothing and only looks the POSTed access_token up in a properties file
 * (token=clientPrincipal,userPrincipal,expiresInSeconds). It answers on any path.
 */
package tokencheck;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.fasterxml.jackson.databind.ObjectMapper;

public class TokenCheckServer extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper objectMapper = new ObjectMapper();

	private final Properties tokens;

	public TokenCheckServer(Properties tokens) {
		this.tokens = tokens;
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String token = request.getParameter("access_token");
		System.out.println(request.getRequestURI() + " " + token);

		String entry = token == null ? null : tokens.getProperty(token);
		Map<String, String> answer = new LinkedHashMap<String, String>();
		if (entry == null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
			answer.put("error", "invalid_token");
			answer.put("error_description", "unknown access token");
		} else {
			String[] parts = (entry + ",,").split(",", -1);
			answer.put("accessToken", token);
			answer.put("clientPrincipal", parts[0].trim());
			answer.put("userPrincipal", parts[1].trim());
			if (!"".equals(parts[2].trim())) {
				answer.put("accessTokenExpiresIn", parts[2].trim());
			}
		}
		response.setContentType("application/json");
		objectMapper.writeValue(response.getOutputStream(), answer);
	}

	/**
	 * Starts the stand-in on the given port (0 takes a free one) and returns the running server.
	 */
	public static Server start(int port, String tokenFile) throws Exception {
		Properties tokens = new Properties();
		InputStream in = new FileInputStream(tokenFile);
		try {
			tokens.load(in);
		} finally {
			in.close();
		}
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new TokenCheckServer(tokens)), "/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]).join();
	}

}
