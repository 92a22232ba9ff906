/*
 * Builds one or two Jetty servers in the constructor; start() then launches them. The main server
 * tries a rewrite handler wrapping the static /web UI, then the /api Jersey context, each in turn.
 * A rewrite rule sends every unlisted path to the single-page index. It listens on TLS when a port
 * is given, and on plain HTTP at a fixed port in mobile debug mode. A second TLS-only server,
 * serving just the remote-computer API, is created when its port setting is positive and differs
 * from the main port. The constructor also sets AuthFilter statics (Secure flag, token lifetime)
 * read later by the filters.
 */
package com.dorribex.web;

import com.dorribex.laps.core.LapsLauncher;
import com.dorribex.laps.core.SettingsManager;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.tls.TlsHelper;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

public class WebServer {

	private Server server;
	private Server remoteComputersServer;
	static Logger logger = Logger.getLogger(WebServer.class.getName());
	boolean isRemotePCserverEnabled = false;

	public WebServer(int  sslport) {

		HandlerList contexts = new HandlerList();

		// The Jersey servlet gets its application class by name through the init parameter rather
		// than by a direct reference.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/api");
		ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
		// Init order 0 loads Jersey at server start, not on the first request.
		jerseyServlet.setInitOrder(0);
		jerseyServlet.setInitParameter("javax.ws.rs.Application", "com.dorribex.web.WebApplication");
		jerseyServlet.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");

		// Serves files from the base folder with "UI" appended and no separator added; dirAllowed
		// false turns off directory listings.
		final ServletContextHandler staticCcontext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		staticCcontext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
		staticCcontext.setContextPath("/web");
		staticCcontext.setWelcomeFiles(new String[] { "index.html" });
		staticCcontext.setResourceBase(SettingsManager.getBaseFolder() + "UI");
		staticCcontext.addServlet(DefaultServlet.class, "/*");

		// One DoS filter holder is shared by all the paths below. Its rate comes from a setting
		// that defaults to 1 request per second.
		FilterHolder ddosHolder = new FilterHolder(MyDoSServletFilter.class);
		ddosHolder.setInitParameter("maxRequestsPerSec", String.valueOf(SettingModel.getInt("network:laps_req_per_sec", 1)));
		ddosHolder.setInitParameter("delayMs", "-1");
		ddosHolder.setInitParameter("remotePort", "false");
		
		EnumSet<DispatcherType> SCOPE = EnumSet.of(DispatcherType.REQUEST);

		// Filter paths are relative to the /api context. Because the filter is registered by class
		// name, it is mapped before the DoS filter on these paths and therefore runs first in the
		// chain.
		context.addFilter("com.dorribex.web.UserServletFilter", "/laps/password/*", SCOPE);
		context.addFilter("com.dorribex.web.UserServletFilter", "/laps/expire", SCOPE);
		context.addFilter("com.dorribex.web.UserServletFilter", "/laps/passwordbyotp", SCOPE);

		//DoS FILTERS
		context.addFilter(ddosHolder, "/laps/password/*", SCOPE);
		context.addFilter(ddosHolder, "/laps/passwordbyotp", SCOPE);
		context.addFilter(ddosHolder, "/laps/expire", SCOPE);
		context.addFilter(ddosHolder, "/account/auth", SCOPE);
		context.addFilter(ddosHolder, "/account/logout", SCOPE);
		context.addFilter(ddosHolder, "/v1/secret/get/*", SCOPE);
		

		//MOBILE FILTERS
		FilterHolder corsHolder = new FilterHolder(CORSFilter.class);
		context.addFilter(corsHolder, "/mobile/*", SCOPE);

		boolean showStackTrace = SettingModel.getBool("network:show_stacktrace");
		// The flag is a static on the mapper, so it affects both the main and remote-computer
		// servers.
		GenericExceptionMapper.setDisplayErrorInfo(showStackTrace);

		RewriteHandler rewriteHandler = new RewriteHandler();

		rewriteHandler.addRule(new Rule() {

			@Override
			public String matchAndApply(String target, HttpServletRequest request, HttpServletResponse response)
					throws IOException {

				// Returning null leaves the target unchanged. For example, "/api/x" passes
				// through, while "/settings" is rewritten to "/web/index.html". The "/web/app.js"
				// test is a prefix test, so it also keeps "/web/app.jsx".
				if (target.startsWith("/api/") || target.startsWith("/web/app/") || target.startsWith("/web/vendor/") || target.startsWith("/ws/") || target.startsWith("/web/app.js")) {
					return null;
				}
				return "/web/index.html";
			}
		});

		rewriteHandler.setHandler(staticCcontext);

		// HandlerList tries each handler in order; /api targets skip the /web context and reach
		// the Jersey context.
		contexts.setHandlers(new Handler[] { rewriteHandler, context });

		server = new Server();
		
		ServerConnector connector = null;
		ServerConnector tlsConnector = null;

		// A port of 0 or less creates no TLS connector.
		if (sslport > 0) {
			HttpConfiguration https = new HttpConfiguration();
			https.addCustomizer(new SecureRequestCustomizer());
			// Proxy forwarding headers are honoured only when this setting is true.
			if (SettingModel.getBool("network:enable_forwarded") == true) {
				https.addCustomizer(new ForwardedRequestCustomizer());
			}
			https.setSendServerVersion(false);
			https.setSendXPoweredBy(false);


			tlsConnector = new ServerConnector(server,

					new SslConnectionFactory(TlsHelper.getSslContextFactory(), "http/1.1"),
					new HttpConnectionFactory(https) );

			tlsConnector.setPort(sslport);
			server.addConnector(tlsConnector);
			// The debug block runs afterwards and sets this back to false, so mobile debug always
			// turns off the Secure cookie flag.
			AuthFilter.IS_SECURE = true;

		}

		if (LapsLauncher.debugMobile) {

			HttpConfiguration http = new HttpConfiguration();
			http.setSendServerVersion(false);
			http.setSendXPoweredBy(false);
			HttpConnectionFactory httpFactory = new HttpConnectionFactory(http);
			connector = new ServerConnector(server, httpFactory);
			// Plain HTTP with no TLS, on a fixed port.
			int mobilePort = 54545;
			connector.setPort(mobilePort);
			server.addConnector(connector);
			AuthFilter.IS_SECURE = false;
			logger.info("Rest Server initialized for mobile app debug. Non secure server at port " + mobilePort);

		}

		// This must run before start so that renewed cookies use the configured lifetime, which
		// defaults to 15 minutes.
		initAuthFilter();

		server.setHandler(contexts);

		logger.info("Rest Server init completed (TLSv1.2). Started on port " + sslport);
		
		
		//LAPS remote computer agent REST API
		Integer sslportRemotePC = SettingModel.getInt("computers_agent:server_port", 0);
		
		// A zero or missing port, or one equal to the main port, leaves the second server
		// uncreated. The second server has no static UI, DoS or CORS filters.
		if (sslportRemotePC != null && sslportRemotePC > 0 && sslportRemotePC != sslport) {
			
			HandlerList remotePCcontexts = new HandlerList();

			ServletContextHandler remotePCcontext = new ServletContextHandler(ServletContextHandler.SESSIONS);
			remotePCcontext.setContextPath("/api");
			ServletHolder jerseyServletRemotePC = remotePCcontext.addServlet(ServletContainer.class, "/*");
			jerseyServletRemotePC.setInitOrder(0);
			jerseyServletRemotePC.setInitParameter("javax.ws.rs.Application", "com.dorribex.web.WebApplicationRemoteComputer");
			jerseyServletRemotePC.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
			
			remotePCcontexts.setHandlers(new Handler[] {  remotePCcontext });
			remoteComputersServer = new Server();
			HttpConfiguration httpsRemoteComputers = new HttpConfiguration();
			httpsRemoteComputers.addCustomizer(new SecureRequestCustomizer());
			if (SettingModel.getBool("network:enable_forwarded") == true) {
				httpsRemoteComputers.addCustomizer(new ForwardedRequestCustomizer());
			}
			httpsRemoteComputers.setSendServerVersion(false);
			httpsRemoteComputers.setSendXPoweredBy(false);

			ServerConnector tlsRemoteComputerConnector = new ServerConnector(remoteComputersServer,
					new SslConnectionFactory(TlsHelper.getSslContextFactory(), "http/1.1"),
					new HttpConnectionFactory(httpsRemoteComputers) );
			tlsRemoteComputerConnector.setPort(sslportRemotePC);
			remoteComputersServer.addConnector(tlsRemoteComputerConnector);

			remoteComputersServer.setHandler(remotePCcontexts);

			logger.info("Rest Server for remote computers completed (TLSv1.2). Started on port " + sslportRemotePC);
			
			// start() reads this flag to decide whether to launch the second server.
			isRemotePCserverEnabled = true;
		}
	}

	private void initAuthFilter() {

		AuthFilter.tokenExpirationMinutes = SettingModel.getInt("token:user_expiration_minutes", 15);
	}

	/**
	 * The main server starts first. If the remote server then fails, the main one keeps running
	 * and the method returns false. Any start exception is logged, not thrown.
	 */
	public boolean start() {
		boolean result = false;
		try {
			logger.info("Rest Server starting");
			server.start();
			if (isRemotePCserverEnabled) {
				remoteComputersServer.start();
			}
			logger.info("Rest Server started");
			result = true;
		} catch (Exception e) {
			logger.error("EngineServer start error", e);
		}
		return result;
	}

}
