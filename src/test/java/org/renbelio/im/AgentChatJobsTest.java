/*
 * Each test opens its own agent and widget clients with try-with-resources, creates a chat from
 * the widget with ChatJobsTest.newChat, and sends agent frames. It then checks what reaches the
 * widget and the other agent, and what the socialitems and chatitems rows hold. The constants and
 * helpers come from ChatJobsTest, and its cleanUp runs after all tests here.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.renbelio.im.ChatJobsTest.CARD;
import static org.renbelio.im.ChatJobsTest.CHAT_AGENT;
import static org.renbelio.im.ChatJobsTest.TO_AGENT;
import static org.renbelio.im.ChatJobsTest.accept;
import static org.renbelio.im.ChatJobsTest.agent;
import static org.renbelio.im.ChatJobsTest.busMessage;
import static org.renbelio.im.ChatJobsTest.newChat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Website chat, the agents' frames (18xxx), with the widget of ChatJobsTest. */
public class AgentChatJobsTest
{
	/**
	 * Yields one string, workedById then the usernames JSON array, joined by a space by CONCAT_WS:
	 * for example 500 with CHAT_AGENT once accepted, or "0 []" after a group transfer.
	 */
	private static final String ITEM = "SELECT CONCAT_WS(' ',s.workedById,c.usernames) FROM socialitems s JOIN chatitems c ON c.id = s.id WHERE s.id = ?";

	@Test
	public void acceptAssignsTheChatAndTellsTheWidget() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(widget);
			// The accepting agent's reply has status 18000 and is followed by a 1102 with workById
			// 500; the widget's 18000 carries status 1.
			agent.sendAgent(18000, 1, CHAT_AGENT, new JSONObject().put("id", id));
			JSONObject reply = agent.awaitType(18000);
			assertEquals(18000, reply.getInt("status"));
			assertEquals(CHAT_AGENT, reply.getJSONObject("body").getString("username"));
			assertEquals(500, agent.awaitType(1102).getJSONObject("body").getLong("workById"));
			JSONObject accepted = widget.awaitType(18000);
			assertEquals(1, accepted.getInt("status"));
			assertEquals(CHAT_AGENT, accepted.getJSONObject("body").getString("username"));
			assertEquals("500 [\"" + CHAT_AGENT + "\"]", ServerFixture.queryOne(ITEM, id));
		}
	}

	@Test
	public void agentFramesReachTheWidget() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(widget);
			accept(agent, CHAT_AGENT, widget, id);
			// The message body comes from ChatJobsTest.message. The widget receives CARD as its
			// content, and ChatJobsTest.MASKED then reads 1 for the chat.
			agent.sendAgent(18001, 1, CHAT_AGENT, new JSONObject().put("message", ChatJobsTest.message(id)).put("mediaType", 1000));
			assertEquals(18000, agent.awaitType(18001).getInt("status"));
			assertEquals(CARD, new JSONObject(widget.awaitType(18001).getString("body")).getString("content"));
			assertEquals("1", ServerFixture.queryOne(ChatJobsTest.MASKED, id));

			// 18005 and 18007 are forwarded to the widget, carrying the chat id and messageId
			// respectively.
			agent.sendAgent(18005, 1, CHAT_AGENT, chat(id));
			assertEquals(id, widget.awaitType(18005).getString("id"));
			agent.sendAgent(18007, 1, CHAT_AGENT, chat(id).put("messageId", "3"));
			assertEquals("3", widget.awaitType(18007).getString("messageId"));

			// An 18001 without a message is answered with GENERAL_ERROR.
			agent.sendAgent(18001, 1, CHAT_AGENT, new JSONObject());
			assertEquals(ErrorCodes.GENERAL_ERROR, agent.awaitType(18001).getInt("status"));
		}
	}

	@Test
	public void agentTerminateEndsTheChatForTheWidget() throws Exception
	{
		try (ServerFixture.Client agent = agent(CHAT_AGENT); ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = newChat(widget);
			accept(agent, CHAT_AGENT, widget, id);
			// Terminate: the agent's reply names it, the widget's frame has it as from, and
			// wasTerminated becomes 1.
			agent.sendAgent(18002, 1, CHAT_AGENT, chat(id));
			assertEquals(CHAT_AGENT, agent.awaitType(18002).getString("username"));
			assertEquals(CHAT_AGENT, widget.awaitType(18002).getString("from"));
			assertEquals("1", ServerFixture.queryOne("SELECT wasTerminated FROM chatitems WHERE id = ?", id));
		}
	}

	@Test
	public void transferToAGroupOrToAnAgentWhoThenOwnsTheChat() throws Exception
	{
		try (ServerFixture.Client demo = new ServerFixture.Client(); ServerFixture.Client agent = agent(CHAT_AGENT);
				ServerFixture.Client widget = new ServerFixture.Client())
		{
			demo.login();
			String id = newChat(widget);
			// The new chat's 17001 and bus message are read here, so the later reads get the
			// transfer's messages and not these.
			agent.awaitType(17001);
			busMessage(id, 1);
			accept(demo, ServerFixture.AGENT, widget, id);
			// body is reused. A copy with groupId makes the group transfer, and the original,
			// extended with agentTo and username, makes the agent transfer; without the copy,
			// groupId would stay in the second transfer.
			JSONObject body = new JSONObject().put("id", id).put("agentFrom", new JSONObject()).put("mediaType", 1000);
			demo.sendAgent(18003, 1, ServerFixture.AGENT, new JSONObject(body.toString()).put("groupId", 500).put("groupName", "Demo chat group"));
			assertEquals(id, agent.awaitType(17001).getJSONArray("body").getJSONObject(0).getString("id"));
			assertEquals(500, busMessage(id, 1).getLong("groupId"));
			assertEquals(500, widget.awaitType(17007).getLong("groupId"));
			// After a group transfer nobody works the chat, so demo must accept it again before
			// the agent transfer.
			assertEquals("0 []", ServerFixture.queryOne(ITEM, id));

			accept(demo, ServerFixture.AGENT, widget, id);
			demo.sendAgent(18003, 1, ServerFixture.AGENT, body.put("agentTo", new JSONObject()).put("username", CHAT_AGENT)
					.put("agentId", 500).put("agentName", "Chat Agent"));
			assertEquals(id, agent.awaitType(18003).getJSONArray("items").getJSONObject(0).getString("id"));
			assertEquals(ServerFixture.AGENT, widget.awaitType(18003).getString("from"));
			// After the agent transfer the chat is worked by 500 with CHAT_AGENT as its only
			// username.
			assertEquals("500 [\"" + CHAT_AGENT + "\"]", ServerFixture.queryOne(ITEM, id));

			// the customer's end reaches the new agent as the end of a chat assigned to it, not a dropped one (-1000)
			String disposition = ServerFixture.queryOne("SELECT dispositionId FROM socialitems WHERE id = ?", id);
			// The disposition read above must be unchanged after the customer's 17003, and ENDED
			// shows it next to 1.
			ChatJobsTest.widget(widget, 17003, id, new JSONObject().put("usernames", TO_AGENT));
			assertEquals(id, agent.awaitType(17003).getString("id"));
			assertEquals(disposition + " 1", ServerFixture.queryOne(ChatJobsTest.ENDED, id));
		}
	}

	@Test
	public void conferenceAddsAnAgentWhoCanLeave() throws Exception
	{
		try (ServerFixture.Client demo = new ServerFixture.Client(); ServerFixture.Client agent = agent(CHAT_AGENT);
				ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = acceptedByTheDemoAgent(demo, widget);
			JSONObject chatAgent = new JSONObject().put("username", CHAT_AGENT);
			// 18008 adds CHAT_AGENT, who gets the chat in items, and the widget learns the
			// username. 18009 from the added agent reports its leaving to both demo and the
			// widget.
			demo.sendAgent(18008, 1, ServerFixture.AGENT, new JSONObject().put("id", id).put("username", CHAT_AGENT).put("agent", chatAgent)
					.put("usernames", new JSONArray().put(ServerFixture.AGENT)));
			assertEquals(id, agent.awaitType(18008).getJSONArray("items").getJSONObject(0).getString("id"));
			assertEquals(CHAT_AGENT, widget.awaitType(18008).getString("username"));

			agent.sendAgent(18009, 1, CHAT_AGENT, chat(id).put("agent", chatAgent).put("usernames", new JSONArray().put(ServerFixture.AGENT)));
			assertEquals(CHAT_AGENT, demo.awaitType(18009).getString("username"));
			assertEquals(CHAT_AGENT, widget.awaitType(18009).getString("username"));
		}
	}

	@Test
	public void conferenceAndTerminateWithoutUsernames() throws Exception
	{
		try (ServerFixture.Client demo = new ServerFixture.Client(); ServerFixture.Client agent = agent(CHAT_AGENT);
				ServerFixture.Client widget = new ServerFixture.Client())
		{
			String id = acceptedByTheDemoAgent(demo, widget);
			// Without usernames, 18008 still reaches the added agent, and a later 18002 still ends
			// the chat.
			demo.sendAgent(18008, 1, ServerFixture.AGENT, new JSONObject().put("id", id).put("username", CHAT_AGENT).put("agent", new JSONObject()));
			assertEquals(id, agent.awaitType(18008).getJSONArray("items").getJSONObject(0).getString("id"));

			demo.sendAgent(18002, 1, ServerFixture.AGENT, new JSONObject().put("id", id).put("mediaType", 1000));
			assertEquals(ServerFixture.AGENT, widget.awaitType(18002).getString("from"));
			assertEquals("1", ServerFixture.queryOne("SELECT wasTerminated FROM chatitems WHERE id = ?", id));
		}
	}

	@Test
	public void agentToAgentChatRunsAsA1010ChatUntilItsOpenerClosesIt() throws Exception
	{
		try (ServerFixture.Client demo = new ServerFixture.Client(); ServerFixture.Client agent = agent(CHAT_AGENT))
		{
			demo.login();
			demo.sendAgent(18004, 1, ServerFixture.AGENT, new JSONObject().put("username", CHAT_AGENT));
			// The chat id is taken from the other agent's 18004 and added to ChatJobsTest.chats
			// with the other chats of these tests.
			String id = agent.awaitType(18004).getString("id");
			ChatJobsTest.chats.add(id);
			assertEquals(id, demo.awaitType(18004).getString("id"));
			JSONObject message = ChatJobsTest.message(id).put("usernames", new JSONArray().put(ServerFixture.AGENT).put(CHAT_AGENT));
			// usernames lists both agents, and mediaType 1010 marks the message as belonging to
			// this agent chat.
			demo.sendAgent(18001, 1, ServerFixture.AGENT, new JSONObject().put("message", message).put("mediaType", 1010));
			assertEquals(CARD, new JSONObject(agent.awaitType(18001).getString("body")).getString("content"));
			assertEquals("1", ServerFixture.queryOne(ChatJobsTest.MASKED, id));

			// A 1101 with isClose 1 from the opener closes the chat with disposition 1; the other
			// agent gets 18010.
			demo.sendAgent(1101, 1, ServerFixture.AGENT, new JSONObject().put("itemId", id).put("dispositionId", 1).put("isClose", 1).put("mediaType", 1010));
			assertNotNull(agent.await(m -> m.optInt("msgType") == 18010 && id.equals(m.optString("itemId"))));
			// the session is removed after the 18010 is sent: wait for it
			for (int i = 0; i < 100 && ChatSessionsManager.getInstance().getChatSessionFromId(id) != null; i++)
				Thread.sleep(100);
			assertNull(ChatSessionsManager.getInstance().getChatSessionFromId(id));
			// ENDED reads "1 1", with disposition 1 as sent in the 1101.
			assertEquals("1 1", ServerFixture.queryOne(ChatJobsTest.ENDED, id));
		}
	}

	/** Logs the demo agent in on demo, opens a chat on widget and has the demo agent accept it; returns its id. */
	private static String acceptedByTheDemoAgent(ServerFixture.Client demo, ServerFixture.Client widget) throws Exception
	{
		demo.login();
		String id = newChat(widget);
		accept(demo, ServerFixture.AGENT, widget, id);
		return id;
	}

	/**
	 * A fresh object on each call, so callers can add keys without touching other frames.
	 */
	private static JSONObject chat(String id)
	{
		return new JSONObject().put("id", id).put("usernames", TO_AGENT).put("mediaType", 1000);
	}

	/**
	 * Runs ChatJobsTest's cleanUp, since these tests use its chats and helpers.
	 */
	@AfterAll
	public static void cleanUp() throws Exception
	{
		ChatJobsTest.cleanUp();
	}
}
