/*
 * Authenticates HTTP requests by handing each one to the first registered authentication manager
 * that reports support for it, then continues the filter chain; subclasses decide what a
 * successful result means. init fills the manager list, taking each setting from its setter first
 * and otherwise from the filter init parameter of the same name. It registers an OAuth2 manager
 * backed by an in-memory cache, then an OAuth1 manager. If authentication throws, the chain is
 * skipped and the failure's status, selected headers and message are written to the response
 * instead.
 */
package bingo.oauth.provider.resserver.filter;

import bingo.oauth.provider.resserver.Authentication;
import bingo.oauth.provider.resserver.AuthenticationException;
import bingo.oauth.provider.resserver.AuthenticationManager;
import bingo.oauth.provider.resserver.InMemoryCacheManager;
import bingo.oauth.provider.resserver.auth.OAuth1AuthenticationManager;
import bingo.oauth.provider.resserver.auth.OAuth2AuthenticationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractOAuthAuthenticationProcessingFilter implements Filter {

    /**
     * Managers are tried in insertion order, so any added before init come first, and the OAuth2
     * manager wins over OAuth1 when both support a request.
     */
    private List<AuthenticationManager> authenticationManagers =
            new ArrayList<AuthenticationManager>();

    /**
     * A non-null value set here takes precedence over the init parameter during init; null means
     * fall back to the parameter.
     */
    protected String oauth1TokenCheckEndpoint;

    protected String oauth2TokenCheckEndpoint;

    /**
     * Parsed with Integer.parseInt in init, so a non-numeric value makes init throw
     * NumberFormatException.
     */
    protected String flushInterval;

    protected String topCacheSize;

    public void setOauth1TokenCheckEndpoint(String oauth1TokenCheckEndpoint) {
        this.oauth1TokenCheckEndpoint = oauth1TokenCheckEndpoint;
    }

    public void setOauth2TokenCheckEndpoint(String oauth2TokenCheckEndpoint) {
        this.oauth2TokenCheckEndpoint = oauth2TokenCheckEndpoint;
    }

    public void setFlushInterval(String flushInterval) {
        this.flushInterval = flushInterval;
    }

    public void setTopCacheSize(String topCacheSize) {
        this.topCacheSize = topCacheSize;
    }

    /**
     * Returns this so that registrations can be chained, as init does.
     */
    public AbstractOAuthAuthenticationProcessingFilter addAuthenticationManager(
            AuthenticationManager authenticationManager) {
        this.authenticationManagers.add(authenticationManager);
        return this;
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {

    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        try {

            // The casts require an HTTP request and response; any other servlet type fails with
            // ClassCastException.
            if (requiresAuthentication((HttpServletRequest) request)) {
                doAuthenticate((HttpServletRequest) request,
                        (HttpServletResponse) response);
            }

            // Reached only when doAuthenticate did not throw; a request that no manager supports
            // passes through without an authentication result.
            chain.doFilter(request, response);

        } catch (AuthenticationException failed) {
            // Any AuthenticationException raised inside the try, including one from later in the
            // chain, is turned into an error response here.
            unsuccessfulAuthentication((HttpServletRequest) request,
                    (HttpServletResponse) response, failed);
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {

        // If neither the setter nor the init parameter supplies a value, the manager below is
        // built with a null endpoint.
        String oauth1TokenCheckEndpointL = oauth1TokenCheckEndpoint == null ? filterConfig
                .getInitParameter("oauth1TokenCheckEndpoint")
                : oauth1TokenCheckEndpoint;

        String oauth2TokenCheckEndpointL = oauth2TokenCheckEndpoint == null ? filterConfig
                .getInitParameter("oauth2TokenCheckEndpoint")
                : oauth2TokenCheckEndpoint;

        String flushIntervalL = flushInterval == null ? filterConfig
                .getInitParameter("flushInterval") : flushInterval;

        String topCacheSizeL = topCacheSize == null ? filterConfig
                .getInitParameter("topCacheSize") : topCacheSize;

        // Only the OAuth2 manager receives this cache; the OAuth1 manager is built without one.
        InMemoryCacheManager cacheManager = new InMemoryCacheManager();

        // When both sources are null, the cache keeps whatever defaults InMemoryCacheManager has.
        if (flushIntervalL != null) {
            cacheManager.setFlushInterval(Integer.parseInt(flushIntervalL));
        }

        if (topCacheSizeL != null) {
            cacheManager.setTopCacheSize(Integer.parseInt(topCacheSizeL));
        }

        this.addAuthenticationManager(
                new OAuth2AuthenticationManager(oauth2TokenCheckEndpointL)
                        .setCacheManager(cacheManager)).addAuthenticationManager(
                        new OAuth1AuthenticationManager(oauth1TokenCheckEndpointL));
    }

    /**
     * Hook that subclasses can override to skip authentication; the default applies it to every
     * request.
     */
    protected boolean requiresAuthentication(HttpServletRequest request) {
        return true;
    }

    protected void doAuthenticate(HttpServletRequest request,
            HttpServletResponse response) throws AuthenticationException {

        // A failure thrown by authenticate is not caught here, so it ends the loop and reaches
        // doFilter's handler.
        for (int i = 0; i < authenticationManagers.size(); ++i) {

            AuthenticationManager authenticationManager = authenticationManagers
                    .get(i);

            if (authenticationManager.isSupport(request)) {
                Authentication authResult = authenticationManager
                        .authenticate(request);

                successfulAuthentication(request, response, authResult);
                // Stopping at the first supporting manager means successfulAuthentication runs at
                // most once per request.
                break;
            }
        }

    }

    /**
     * Receives the first supporting manager's result and runs before the rest of the chain.
     */
    protected abstract void successfulAuthentication(
            HttpServletRequest request, HttpServletResponse response,
            Authentication authResult);

    protected void unsuccessfulAuthentication(HttpServletRequest request,
            HttpServletResponse response, AuthenticationException failed)
            throws IOException {

        HttpURLConnection httpURLConnection = failed.getHttpURLConnection();

        // Each header is copied only when the token-check connection returned it, so the response
        // keeps its own value otherwise.
        if (httpURLConnection.getHeaderFields().containsKey("Content-Type")) {
            response.setHeader("Content-Type", httpURLConnection
                    .getHeaderField("Content-Type"));
        }

        if (httpURLConnection.getHeaderFields().containsKey("Content-Encoding")) {
            response.setHeader("Content-Encoding", httpURLConnection
                    .getHeaderField("Content-Encoding"));
        }

        if (httpURLConnection.getHeaderFields().containsKey("WWW-Authenticate")) {
            response.setHeader("WWW-Authenticate", httpURLConnection
                    .getHeaderField("WWW-Authenticate"));
        }

        // Headers are set before any body bytes are written; the body is the exception message
        // encoded as UTF-8.
        response.setStatus(failed.getHttpErrorCode());

        ServletOutputStream body = response.getOutputStream();
        body.write(
                failed.getMessage().getBytes("UTF-8"));
        body.flush();
    }

}
