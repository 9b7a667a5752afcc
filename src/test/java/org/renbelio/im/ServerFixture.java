package org.renbelio.im;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

/**
 * Test helper: starts, once per test run, what RenbeLioIMServer.main starts (without its 15 s wait),
 * with the server's own RenbeLioIMServlet on a free port, against the database and broker of
 * config/config.properties. Client opens a WebSocket to it as an agent console or a chat widget does.
 */
public class ServerFixture
{
	public static final String AGENT = "agent@example.com";
	private static int port;

	/**
	 * Every helper calls this. Synchronized together with the port check, the start-up runs once
	 * per JVM.
	 */
	public static synchronized int start() throws Exception
	{
		// port is set only at the end, so if start-up throws, a later call tries it again.
		if (port != 0)
			return port;
		PropertyConfigurator.configure("config/log4j.properties");
		StartupProperties lvProperties = StartupProperties.getInstance("config/config.properties");
		// Loads the MySQL JDBC driver class so DriverManager has it registered.
		Class.forName("com.mysql.jdbc.Driver");
		TenantAccessManager.getInstance().setLocation(lvProperties.getLocation());
		// The data source is set before TenantAccessManager starts.
		TenantAccessManager.getInstance().setConfigDataSourceInformation(lvProperties.getPrimary_connection(), lvProperties.getSecondary_connection(),
				lvProperties.getPrimary_user(), lvProperties.getPrimary_password());
		TenantAccessManager.getInstance().start();
		lvProperties.getServerInformation();
		MessagingProxy.getInstance().start();
		MessagingThread.getInstance().start();
		DirectMessagingThread.getInstance().start();
		ChatSessionsManager.getInstance().start();
		RightnowOperationThread.getInstance().start();
		Messaging.getInstance().start();
		Agents.getInstance();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is given, so Jetty binds a free port on loopback. getLocalPort is valid only
		// after server.start().
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		RenbeLioIMServlet handler = new RenbeLioIMServlet();
		// Requests the servlet does not handle fall through to DefaultHandler.
		handler.setHandler(new DefaultHandler());
		server.setHandler(handler);
		server.start();
		port = connector.getLocalPort();
		// MessagingProxy loads tenant ownership when its thread starts
		for (int i = 0; i < 50 && !MessagingProxy.getInstance().isMyMessage(1L); i++)
			Thread.sleep(100);
		return port;
	}

	/** The first column of the first row of a query on the shared connection, or null. */
	public static String queryOne(String sql, Object... args) throws Exception
	{
		ODBCAccess odbcAccess = prepare(sql, args);
		try
		{
			java.sql.ResultSet r = odbcAccess.Select();
			// Returns null when there is no row, and the value as text otherwise.
			return r.next() ? r.getString(1) : null;
		}
		finally
		{
			// Runs even when the select throws.
			odbcAccess.Disconnect();
		}
	}

	private static ODBCAccess prepare(String sql, Object... args) throws Exception
	{
		start();
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.WRITE_CONNECTION);
		odbcAccess.CreatePrepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			odbcAccess.SetField(i + 1, String.valueOf(args[i]));
		return odbcAccess;
	}

	/** Like queryOne, but asks again for up to 10 s until the answer is the one expected (jobs write after they reply). */
	public static String queryUntil(String expected, String sql, Object... args) throws Exception
	{
		String value = queryOne(sql, args);
		// Up to 100 × 100 ms = 10 s. A null expected never matches a null value, so it waits the
		// full time. The last value is returned rather than failing, and the caller asserts on it.
		for (int i = 0; i < 100 && !String.valueOf(expected).equals(value); i++)
		{
			Thread.sleep(100);
			value = queryOne(sql, args);
		}
		return value;
	}

	/** Runs an INSERT, UPDATE or DELETE on the shared connection; returns the rows changed. */
	public static int update(String sql, Object... args) throws Exception
	{
		ODBCAccess odbcAccess = prepare(sql, args);
		try
		{
			return odbcAccess.InsertUpdate();
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/** A WebSocket client that keeps every frame it receives. */
	public static class Client extends WebSocketAdapter implements AutoCloseable
	{
		private final WebSocketClient client = new WebSocketClient();
		private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		public Client() throws Exception
		{
			client.start();
			// start() makes sure the server is running before connecting. The handshake waits at
			// most 10 s.
			client.connect(this, URI.create("ws://127.0.0.1:" + start() + "/")).get(10, TimeUnit.SECONDS);
		}

		@Override
		public void onWebSocketText(String message)
		{
			received.add(new JSONObject(message));
		}

		public void send(JSONObject message) throws Exception
		{
			getRemote().sendString(message.toString());
		}

		/** Sends an agent frame {header:{msgType,tenantId,from}, body}. */
		public void sendAgent(int msgType, long tenantId, String from, JSONObject body) throws Exception
		{
			JSONObject header = new JSONObject().put("msgType", msgType).put("tenantId", tenantId).put("from", from);
			// A null body is sent as {}.
			send(new JSONObject().put("header", header).put("body", body == null ? new JSONObject() : body));
		}

		/** The first frame received that matches, within 10 s, or null. */
		public JSONObject await(Predicate<JSONObject> match) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 10000;
			// Non-matching frames are dropped. The timeout is at least 1 ms.
			for (JSONObject m; (m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
				if (match.test(m))
					return m;
			return null;
		}

		public JSONObject awaitType(int msgType) throws InterruptedException
		{
			return await(m -> m.optInt("msgType") == msgType);
		}

		/** Logs the demo agent in (tenant 1 "demo", agent@example.com / secret); returns the 1000 reply. */
		public JSONObject login() throws Exception
		{
			sendAgent(1000, 1, AGENT, new JSONObject().put("tenantId", "demo").put("username", AGENT).put("password", "secret"));
			return awaitType(1000);
		}

		/** Sends an agent frame from the demo agent and returns the reply of the same msgType. */
		public JSONObject ask(int msgType, JSONObject body) throws Exception
		{
			sendAgent(msgType, 1, AGENT, body);
			return awaitType(msgType);
		}

		public Session session()
		{
			return getSession();
		}

		@Override
		public void close() throws Exception
		{
			client.stop();
		}
	}
}
