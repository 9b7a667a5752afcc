/*
 * Plays a chat widget and a chat agent against the running server over separate websocket clients.
 * It checks what reaches each side, what is written to socialitems, chatitems and socialitemsdata,
 * and what the server publishes on the ACD requests bus topic. open() starts every chat. On first
 * use it subscribes a queue to that topic, so nothing published earlier is seen, and it records
 * each chat id for cleanUp(). newChat() also waits for the chatitems row, and accept() answers a
 * chat as the agent so tests can cover the assigned path. The queue and the id list are static and
 * shared by all tests.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.core.kernel.MessageBusDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Website chat, the widget's frames (17xxx): a widget opens chats on profile 'Demo chat' (demo rows
 * 500: group 500, cherry-picking agent chatagent@example.com).
 */
public class ChatJobsTest
{
	static final String CHAT_AGENT = "chatagent@example.com";
	static final JSONArray TO_AGENT = new JSONArray().put(CHAT_AGENT);
	/**
	 * Every id open() returned during the class; cleanUp() deletes their rows and then empties the
	 * list.
	 */
	static final List<String> chats = new ArrayList<String>();
	/** 1 when the chat history has the card number of message() masked, and not in clear. */
	static final String MASKED = "SELECT fullData LIKE '%I am 41, card %xxxx-xxxx-xxxx-1111%' AND fullData NOT LIKE '%4111%' FROM socialitemsdata WHERE id = ?";
	/** "dispositionId wasTerminated" of a chat. */
	static final String ENDED = "SELECT CONCAT_WS(' ',s.dispositionId,c.wasTerminated) FROM socialitems s JOIN chatitems c ON c.id = s.id WHERE s.id = ?";
	/**
	 * Created on the first open() and only read after that; busMessage() takes messages off it for
	 * good.
	 */
	private static LinkedBlockingQueue<byte[]> acd;

	@Test
	public void newChatIsSavedQueuedAndOfferedToCherryPickingAgents() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client widget = new ServerFixture.Client())
		{
			JSONObject reply = open(widget);
			assertEquals(1, reply.getInt("status"));
			String id = reply.getJSONObject("body").getString("id");
			assertTrue(reply.getJSONObject("body").getString("waitMessage").contains("an agent will be with you shortly"));
			// The agent side gets its own 17001 whose first listed chat is the new one, which is
			// how the offer to cherry-picking agents shows.
			assertEquals(id, agent.awaitType(17001).getJSONArray("body").getJSONObject(0).getString("id"));
			// The status-1 bus message for this item carries group 500.
			assertEquals(500, busMessage(id, 1).getLong("groupId"));
			// The saved row must read mediatype 1000, profile 500, not terminated and an empty
			// usernames list.
			assertEquals("1000 500 0 []", ServerFixture.queryUntil("1000 500 0 []", "SELECT CONCAT_WS(' ',s.mediatype,s.profileId,c.wasTerminated,c.usernames)"
					+ " FROM socialitems s JOIN chatitems c ON c.id = s.id WHERE s.id = ?", id));
		}
	}

	@Test
	public void widgetFramesReachTheListedAgentsAndAreAcknowledged() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(widget);
			widget(widget, 17002, id, message(id));
			// The agent sees the card number in clear, while the stored history checked two lines
			// below must have it masked.
			assertEquals(CARD, new JSONObject(agent.awaitType(17002).getString("body")).getString("content"));
			assertEquals(1, widget.awaitType(17002).getInt("status"));
			assertEquals("1", ServerFixture.queryUntil("1", MASKED, id));

			// 17005 and 17004 are relayed only to the agents listed in usernames; each reaches the
			// agent and the widget gets status 1.
			widget(widget, 17005, id, new JSONObject().put("usernames", TO_AGENT));
			assertEquals(id, agent.awaitType(17005).getString("id"));
			assertEquals(1, widget.awaitType(17005).getInt("status"));
			widget(widget, 17004, id, new JSONObject().put("usernames", TO_AGENT).put("messageId", "7"));
			assertEquals("7", agent.awaitType(17004).getString("messageId"));
			assertEquals(1, widget.awaitType(17004).getInt("status"));

			widget(widget, 17002, id, new JSONObject());
			// A 17002 with an empty body is refused with status -1.
			assertEquals(-1, widget.awaitType(17002).getInt("status"));

			ChatSession session = ChatSessionsManager.getInstance().getChatSessionFromId(id);
			// Keep-alive times are in epoch seconds; backdating by 200 s and sending 17000 must
			// bring it back to within 5 s of now.
			session.setLastKeepAlive(System.currentTimeMillis() / 1000 - 200);
			widget(widget, 17000, id, new JSONObject());
			assertEquals(1, widget.awaitType(17000).getInt("status"));
			assertTrue(session.getLastKeepAlive() >= System.currentTimeMillis() / 1000 - 5);
		}
	}

	@Test
	public void renewAfterAReconnectMovesTheChatToTheNewSocket() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client old = new ServerFixture.Client();
				ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(old);
			// The chat is opened and accepted on the old socket. Then 17006 with the same chat id
			// arrives from a second socket, as after a reconnect.
			accept(agent, CHAT_AGENT, old, id);
			widget(widget, 17006, id, request());
			assertEquals(1, widget.awaitType(17006).getInt("status"));
			agent.sendAgent(18005, 1, CHAT_AGENT, new JSONObject().put("id", id).put("usernames", TO_AGENT).put("mediaType", 1000));
			// The agent's 18005 now reaches the new socket, and the manager still maps the session
			// to the same agent.
			assertEquals(CHAT_AGENT, widget.awaitType(18005).getString("from"));
			ChatSessionsManager manager = ChatSessionsManager.getInstance();
			assertEquals(CHAT_AGENT, manager.getAssignedChatSessionToAgent(manager.getChatSessionFromId(id)));
		}
	}

	@Test
	public void terminateBeforeAnAgentAcceptedDropsTheChat() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(widget);
			widget(widget, 17003, id, new JSONObject());
			assertEquals(1, widget.awaitType(17003).getInt("status"));
			// With no agent assigned yet, the agent side is told by an 18010 naming the item, and
			// then the chat is dropped.
			assertNotNull(agent.await(m -> m.optInt("msgType") == 18010 && id.equals(m.optString("itemId"))));
			assertDropped(id);
		}
	}

	@Test
	public void terminateAfterAnAgentAcceptedTellsTheAgents() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(widget);
			accept(agent, CHAT_AGENT, widget, id);
			widget(widget, 17003, id, new JSONObject().put("usernames", TO_AGENT));
			assertEquals(id, agent.awaitType(17003).getString("id"));
			assertEquals("1", ServerFixture.queryOne("SELECT wasTerminated FROM chatitems WHERE id = ?", id));
			assertTrue(ServerFixture.queryOne("SELECT fullData FROM socialitemsdata WHERE id = ?", id).contains("Terminated By Client"));
			// Unlike the unassigned case, the in-memory session is kept and only flagged as
			// terminated.
			assertEquals(1, ChatSessionsManager.getInstance().getChatSessionFromId(id).getWasTerminated());

			// a widget that does not list the agents
			String unlisted = newChat(widget);
			accept(agent, CHAT_AGENT, widget, unlisted);
			widget(widget, 17003, unlisted, new JSONObject());
			assertEquals("1", ServerFixture.queryUntil("1", "SELECT wasTerminated FROM chatitems WHERE id = ?", unlisted));
		}
	}

	@Test
	public void unassignedChatWithoutKeepAliveFor300sIsDropped() throws Exception
	{
		try (ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(widget);
			// Backdated 301 s, one past the 300 s limit, so the next sweep should drop it.
			ChatSessionsManager.getInstance().getChatSessionFromId(id).setLastKeepAlive(System.currentTimeMillis() / 1000 - 301);
			JSONObject dropped = null;
			// Up to nine waits for the server's own 17003 to the widget; the loop stops at the
			// first one received.
			for (int i = 0; i < 9 && dropped == null; i++)
				dropped = widget.awaitType(17003);
			assertNotNull(dropped);
			assertDropped(id);
		}
	}

	static void assertDropped(String id) throws Exception
	{
		// A drop shows three ways: a status-3 bus message whose startTime is within 60 s of now in
		// seconds, the row ending with dispositionId -1000 and wasTerminated 1, and no session
		// left in the manager.
		JSONObject removed = busMessage(id, 3);
		assertTrue(Math.abs(removed.getLong("startTime") - System.currentTimeMillis() / 1000) < 60);
		assertEquals("-1000 1", ServerFixture.queryUntil("-1000 1", ENDED, id));
		assertNull(ChatSessionsManager.getInstance().getChatSessionFromId(id));
	}

	/** Logs an agent of tenant 1 in on a connection of its own. */
	static ServerFixture.Client agent(String email) throws Exception
	{
		ServerFixture.Client client = new ServerFixture.Client();
		client.sendAgent(1000, 1, email, new JSONObject().put("tenantId", "demo").put("username", email).put("password", "secret"));
		assertEquals(ErrorCodes.GENERAL_SUCCESS, client.awaitType(1000).getInt("status"));
		return client;
	}

	static void widget(ServerFixture.Client widget, int msgType, String chatId, JSONObject body) throws Exception
	{
		// Widget frames carry tenant 1 and the chat id at the top level, with the payload under
		// body.
		widget.send(new JSONObject().put("msgType", msgType).put("tenantId", 1).put("chatId", chatId).put("body", body));
	}

	static JSONObject request()
	{
		JSONObject author = new JSONObject().put("name", "Web Visitor").put("email", "visitor@example.com");
		// Used both to open a chat (17001) and to renew one (17006); tenant and profile are given
		// by name, not id.
		return new JSONObject().put("tenantName", "demo").put("profileName", "Demo chat").put("author", author);
	}

	static final String CARD = "I am 41, card 4111 1111 1111 1111";

	/** A text message to the chat agent carrying a card number. */
	static JSONObject message(String id)
	{
		return new JSONObject().put("id", id).put("messageId", 1).put("displayName", "Someone").put("type", 1).put("tenantId", 1)
				.put("usernames", TO_AGENT).put("content", CARD);
	}

	/** Sends 17001 and returns the reply; the chat is cleaned up after the tests. */
	static JSONObject open(ServerFixture.Client widget) throws Exception
	{
		if (acd == null)
		{
			acd = new LinkedBlockingQueue<byte[]>();
			// Subscribed before the first chat is sent, so the status-1 message for that first
			// chat is already caught.
			new MessageBusDriver().PubSub().Broadcast().NonDurables().startPush("five9.ACDRequests_1", acd);
		}
		widget.send(new JSONObject().put("msgType", 17001).put("tenantId", 1).put("body", request()));
		JSONObject reply = widget.awaitType(17001);
		// Recorded before the caller asserts anything, so cleanUp() removes the chat even when the
		// test then fails.
		chats.add(reply.getJSONObject("body").getString("id"));
		return reply;
	}

	/** Opens a chat and waits until it is saved; returns its id. */
	static String newChat(ServerFixture.Client widget) throws Exception
	{
		String id = open(widget).getJSONObject("body").getString("id");
		// Waiting for the saved row keeps later accept, terminate and keep-alive steps from acting
		// on a chat that is not yet stored.
		assertEquals("1", ServerFixture.queryUntil("1", "SELECT COUNT(*) FROM chatitems WHERE id = ?", id));
		return id;
	}

	static void accept(ServerFixture.Client agent, String email, ServerFixture.Client widget, String id) throws Exception
	{
		agent.sendAgent(18000, 1, email, new JSONObject().put("id", id));
		// The agent's own reply carries status 18000, while the widget's 18000 carries status 1.
		assertEquals(18000, agent.awaitType(18000).getInt("status"));
		assertEquals(1, widget.awaitType(18000).getInt("status"));
	}

	/** The 25001 the server published for the item with that status, within 10 s. */
	static JSONObject busMessage(String itemId, int status) throws Exception
	{
		// Each poll waits up to 10 s for the next message, so the loop ends only after 10 s with
		// nothing new. Any message that does not match is consumed and lost, so a later call
		// cannot find it, and callers must ask for statuses in the order they are published.
		for (byte[] m; (m = acd.poll(10, TimeUnit.SECONDS)) != null;)
		{
			JSONObject json = new JSONObject(new String(m));
			if (json.optInt("msgType") == 25001 && itemId.equals(json.optString("itemId")) && json.optInt("status") == status)
				return json;
		}
		throw new AssertionError("no 25001 status " + status + " for " + itemId);
	}

	@AfterAll
	public static void cleanUp() throws Exception
	{
		for (String id : chats)
		{
			// The in-memory session goes first, then the stored rows.
			ChatSessionsManager.getInstance().removeChatSession(id, 1L, false);
			// The author is found through the join to socialitems, so this must run before the
			// socialitems row is deleted below.
			ServerFixture.update("DELETE author FROM author JOIN socialitems s ON s.personId = author.id WHERE s.id = ?", id);
			for (String table : new String[] { "socialitems.id", "socialitemsdata.id", "chatitems.id", "itemsdispositions.id",
					"firstresponse.id", "volumeReports.interactionId", "agentchatinteractions.chatId" })
				ServerFixture.update("DELETE FROM " + table.replace(".", " WHERE ") + " = ?", id);
		}
		chats.clear();
	}
}
