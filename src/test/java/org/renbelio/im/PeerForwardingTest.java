/*
 * Starts a second server as a child JVM and talks to it through raw WebSocket Peer clients.
 * @BeforeAll starts the fixture and saves the ports in system_resources rows 1 and 2. It then
 * writes the fixture's port and a free port into those rows, copies server 2's property files into
 * a temporary home, and launches the main class from that home's bin directory. It waits until the
 * port accepts connections. @AfterAll stops the process, restores the saved ports and deletes
 * every chat recorded in chats.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Several servers: server 2 (servers/2/config, serverId 2) runs as its own process and owns no tenant;
 * frames sent to it for tenant 1 are forwarded to server 1 (the test's ServerFixture, owner of tenant 1),
 * whose replies come back over the peer connection. While the tests run, system_resources points
 * server 1 at the fixture's port and server 2 at a free port.
 */
public class PeerForwardingTest
{
	static final String AGENT = ServerFixture.AGENT;
	static Process server2;
	static int port2;
	/**
	 * Holds the original port values of rows 1 and 2, restored in stopServer2.
	 */
	static String[] ports;
	/**
	 * Every chat id opened by open(), deleted in stopServer2.
	 */
	static final java.util.List<String> chats = new java.util.ArrayList<String>();
	/**
	 * Set by the first test and read by message(), so message frames carry whichever chat was
	 * opened last there.
	 */
	static String chatId;

	@BeforeAll
	public static void startServer2() throws Exception
	{
		int port1 = ServerFixture.start();
		ports = new String[] { ServerFixture.queryOne("SELECT port FROM system_resources WHERE id = 1"),
				ServerFixture.queryOne("SELECT port FROM system_resources WHERE id = 2") };
		// Binding port 0 lets the OS choose a free port. The socket is closed at once so server 2
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port2 = socket.getLocalPort();
		}
		ServerFixture.update("UPDATE system_resources SET port = ? WHERE id = 1", port1);
		ServerFixture.update("UPDATE system_resources SET port = ? WHERE id = 2", port2);
		Path home = Files.createTempDirectory("server2");
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("config"));
		for (String file : new String[] { "config.properties", "log4j.properties" })
			Files.copy(Paths.get("servers/2/config", file), home.resolve("config/" + file));
		// Uses the same java binary and classpath as the test JVM, with output sent to a log file
		// in the temporary home.
		server2 = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"org.renbelio.im.RenbeLioIMServer").directory(home.resolve("bin").toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("server2.log").toFile()).start();
		// main waits 15 s before it reads its port and listens
		for (long end = System.currentTimeMillis() + 40000;; Thread.sleep(500))
		{
			// A connection succeeds once server 2 listens, and returning ends the setup.
			try (Socket socket = new Socket("127.0.0.1", port2))
			{
				return;
			}
			catch (java.io.IOException e)
			{
				// Fails the setup if the process has exited or 40 s have passed, and names the
				// home directory where the log is.
				assertTrue(server2.isAlive() && System.currentTimeMillis() < end, "server 2 does not listen, see " + home);
			}
		}
	}

	@Test
	public void agentAndWidgetOnTheNonOwnerAreServedByTheOwner() throws Exception
	{
		try (Peer agent = new Peer(); Peer widget = new Peer())
		{
			agent.agent(1000, 1, new JSONObject().put("tenantId", "demo").put("username", AGENT).put("password", "secret"));
			// The login reply, served by server 1 and sent back through server 2, is expected to
			// carry status 18000.
			assertEquals(18000, agent.awaitType(1000).getInt("status"));
			agent.agent(1100, 1, new JSONObject().put("startId", 0).put("stopId", 50));
			assertTrue(agent.awaitType(1100).getJSONObject("body").has("items"));

			chatId = open(widget);
			// The agent accepts the chat with 18000, and the widget receives status 1.
			agent.agent(18000, 1, new JSONObject().put("id", chatId));
			assertEquals(1, widget.awaitType(18000).getInt("status"));
			agent.agent(18001, 1, new JSONObject().put("message", message("hello")).put("mediaType", 1000));
			assertEquals("hello", content(widget.awaitType(18001)));
			// Widget frames are flat, with msgType, tenantId and chatId at the top. Agent frames
			// wrap these in a header.
			widget.send(new JSONObject().put("msgType", 17002).put("tenantId", 1).put("chatId", chatId).put("body", message("thanks")));
			assertEquals("thanks", content(agent.awaitType(17002)));
			assertEquals(1, widget.awaitType(17002).getInt("status"));
			String stored = "";
			// Polls up to 50 times, 100 ms apart (about 5 s), until the stored transcript contains
			// the last message.
			for (int i = 0; i < 50 && !stored.contains("thanks"); i++)
			{
				Thread.sleep(100);
				// String.valueOf turns a missing row into "null", so contains() can run before the
				// row exists.
				stored = String.valueOf(ServerFixture.queryOne("SELECT fullData FROM socialitemsdata WHERE id = ?", chatId));
			}
			assertTrue(stored.contains("hello") && stored.contains("thanks"), stored);
		}
	}

	@Test
	public void frameForATenantNoServerOwnsIsDropped() throws Exception
	{
		try (Peer client = new Peer())
		{
			// Tenant 799 has no owner, so both frames for it are dropped. The first reply must
			// therefore be the 1108 for tenant 1.
			client.send(new JSONObject().put("msgType", 17001).put("tenantId", 799).put("body", new JSONObject().put("tenantName", "none")));
			client.agent(1108, 799, new JSONObject());
			client.agent(1108, 1, new JSONObject());
			JSONObject first = client.await(m -> true);
			assertEquals(1108, first.getInt("msgType"));
			assertEquals(1, first.getLong("tenantId"));
		}
	}

	@Test
	public void droppedChatNoticeReachesTheWidgetOnTheNonOwner() throws Exception
	{
		try (Peer widget = new Peer())
		{
			String id = open(widget);
			widget.send(new JSONObject().put("msgType", 17003).put("tenantId", 1).put("chatId", id).put("body", new JSONObject()));
			// The reply's terminateMessage must contain "dropped".
			assertTrue(widget.awaitType(17003).getJSONObject("body").getString("terminateMessage").contains("dropped"));
		}
	}

	@Test
	public void forwardFramesFromAHostThatIsNoPeerAreDropped() throws Exception
	{
		try (ServerFixture.Client agent = new ServerFixture.Client(); Peer stranger = new Peer("127.0.0.2", ServerFixture.start()))
		{
			agent.login();
			// Two forward-style frames are sent: an envelope for all agents and a wrapped
			// keep-alive. Neither may reach an agent or produce a reply.
			stranger.send(new JSONObject().put("tenantId", 1).put("type", MessageEnvelope.TYPE_AGENTS).put("userId", "all")
					.put("msg", new JSONObject().put("msgType", 4242).toString()));
			stranger.send(new JSONObject().put("isForward", 1).put("tenantId", 1).put("message",
					new JSONObject().put("header", new JSONObject().put("msgType", 1108).put("tenantId", 1).put("from", AGENT)).toString()));
			// Each awaitType waits its full 10 s before returning null.
			assertNull(agent.awaitType(4242));
			assertNull(stranger.awaitType(1108));
		}
	}

	/** Opens a chat on profile 'Demo chat' and returns its id; the chat is deleted after the tests. */
	static String open(Peer widget) throws Exception
	{
		JSONObject author = new JSONObject().put("name", "Peer Visitor").put("email", "visitor@example.com");
		widget.send(new JSONObject().put("msgType", 17001).put("tenantId", 1)
				.put("body", new JSONObject().put("tenantName", "demo").put("profileName", "Demo chat").put("author", author)));
		// The id is recorded before it is returned, so the chat is deleted even if a later
		// assertion fails.
		chats.add(widget.awaitType(17001).getJSONObject("body").getString("id"));
		return chats.get(chats.size() - 1);
	}

	static JSONObject message(String content)
	{
		return new JSONObject().put("id", chatId).put("messageId", 1).put("displayName", "Peer").put("type", 1).put("tenantId", 1)
				.put("usernames", new org.json.JSONArray().put(AGENT)).put("content", content);
	}

	static String content(JSONObject frame)
	{
		// The body of chat frames is a string holding JSON, so it is parsed again to read content.
		return new JSONObject(frame.getString("body")).getString("content");
	}

	@AfterAll
	public static void stopServer2() throws Exception
	{
		if (server2 != null)
		{
			// Asks the process to stop, waits up to 10 s, then kills it by force.
			server2.destroy();
			if (!server2.waitFor(10, TimeUnit.SECONDS))
				server2.destroyForcibly();
		}
		ServerFixture.update("UPDATE system_resources SET port = ? WHERE id = 1", ports[0]);
		ServerFixture.update("UPDATE system_resources SET port = ? WHERE id = 2", ports[1]);
		for (String id : chats)
		{
			// Removes the session from this JVM's ChatSessionsManager, then deletes the database
			// rows.
			ChatSessionsManager.getInstance().removeChatSession(id, 1L, false);
			// The author is deleted before socialitems, because the join needs that socialitems
			// row to still exist.
			ServerFixture.update("DELETE author FROM author JOIN socialitems s ON s.personId = author.id WHERE s.id = ?", id);
			for (String table : new String[] { "socialitems", "socialitemsdata", "chatitems" })
				ServerFixture.update("DELETE FROM " + table + " WHERE id = ?", id);
		}
	}

	/** A WebSocket to server 2 that keeps every frame it receives. */
	static class Peer extends WebSocketAdapter implements AutoCloseable
	{
		/**
		 * Each Peer has its own client, started in the constructor and stopped in close.
		 */
		private final WebSocketClient client = new WebSocketClient();
		/**
		 * Frames arrive on the client's thread, and this queue hands them to the test thread.
		 */
		private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Peer() throws Exception
		{
			// By default a Peer connects to server 2.
			this(null, port2);
		}

		/** A socket from the local address bind (when given) to the server on port. */
		Peer(String bind, int port) throws Exception
		{
			if (bind != null)
				client.setBindAddress(new java.net.InetSocketAddress(bind, 0));
			client.start();
			// Blocks until the handshake completes. After 10 s, get throws and the constructor
			// fails.
			client.connect(this, URI.create("ws://127.0.0.1:" + port + "/")).get(10, TimeUnit.SECONDS);
		}

		@Override
		public void onWebSocketText(String message)
		{
			received.add(new JSONObject(message));
		}

		void send(JSONObject message) throws Exception
		{
			getRemote().sendString(message.toString());
		}

		void agent(int msgType, long tenantId, JSONObject body) throws Exception
		{
			// Agent frames put msgType, tenantId and from in a header, with from always set to
			// AGENT.
			send(new JSONObject().put("header", new JSONObject().put("msgType", msgType).put("tenantId", tenantId).put("from", AGENT)).put("body", body));
		}

		/** The first frame received that matches, within 10 s, or null. */
		JSONObject await(Predicate<JSONObject> match) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 10000;
			// The remaining time is recomputed on each poll from a fixed deadline, and Math.max
			// keeps it at least 1 ms. Frames that do not match are removed from the queue and
			// lost.
			for (JSONObject m; (m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
				if (match.test(m))
					return m;
			return null;
		}

		JSONObject awaitType(int msgType) throws InterruptedException
		{
			return await(m -> m.optInt("msgType") == msgType);
		}

		@Override
		public void close() throws Exception
		{
			client.stop();
		}
	}
}
