/*
 * Tests supervisor direct messages (1608 to send, 2000 pushes, 2002 read marks, 2003 replies) and
 * the notification jobs 2100 to 2104, on several logged-in sockets. awaitPush keeps waiting until
 * a matching frame arrives or 40 s pass, long enough for one poll of the pushing thread. Message
 * bodies and subjects carry unique suffixes so assertions can match them by substring, and the
 * tests delete the rows they create.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Supervisor messages (1608, pushed as 2000 by DirectMessagingThread, 2002) and notifications
 * (2100-2104) of logged-in agents. The pushes come within the thread's 30 s poll.
 */
public class MessagesJobsTest
{
	/**
	 * This agent's notifications belong to user id 401, as the queries below show.
	 */
	static final String NOTIFIED = "notify@example.com";

	static ServerFixture.Client login(String email) throws Exception
	{
		ServerFixture.Client client = new ServerFixture.Client();
		client.sendAgent(1000, 1, email, new JSONObject().put("tenantId", "demo").put("username", email).put("password", "secret"));
		assertEquals(ErrorCodes.GENERAL_SUCCESS, client.awaitType(1000).getInt("status"));
		return client;
	}

	/**
	 * The sender email is a parameter because these tests act as several agents.
	 */
	static JSONObject ask(ServerFixture.Client client, String email, int msgType, JSONObject body) throws Exception
	{
		client.sendAgent(msgType, 1, email, body);
		return client.awaitType(msgType);
	}

	/** The first frame matching within 40 s (one poll of DirectMessagingThread), or null. */
	static JSONObject awaitPush(ServerFixture.Client client, Predicate<JSONObject> match) throws Exception
	{
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end)
		{
			// await returns null when nothing matches in time. The loop then tries again until the
			// 40 s deadline.
			JSONObject m = client.await(match);
			if (m != null)
				return m;
		}
		return null;
	}

	static Predicate<JSONObject> message(String body)
	{
		// Matches only 2000 pushes, by substring over the messages array, so the bodies must be
		// unique.
		return f -> f.optInt("msgType") == 2000 && f.getJSONArray("messages").toString().contains(body);
	}

	@Test
	public void groupMessageReachesEachMemberAndIsMarkedRead() throws Exception
	{
		String toGroup = "p9 group " + UUID.randomUUID(), toUser = "p9 user " + UUID.randomUUID();
		try (ServerFixture.Client sup = new ServerFixture.Client(); ServerFixture.Client m300 = login("items@example.com");
				ServerFixture.Client m301 = login("items2@example.com"))
		{
			sup.login();
			// To "300" with type 2 means group 300, which stores one row per member. Type 1 below
			// goes to a single user by email.
			assertEquals(ErrorCodes.GENERAL_SUCCESS, sup.ask(1608, new JSONObject().put("to", "300").put("msg", toGroup).put("type", 2)).getInt("status"));
			sup.ask(1608, new JSONObject().put("to", "items@example.com").put("msg", toUser).put("type", 1));
			// one row for each member of group 300 (the demo agent, items@ and items2@)
			assertEquals(ServerFixture.queryOne("SELECT GROUP_CONCAT(email ORDER BY email) FROM groupusers JOIN users ON users.id = userId WHERE groupId = 300"),
					ServerFixture.queryOne("SELECT GROUP_CONCAT(userId ORDER BY userId) FROM directmessages WHERE body = ? AND type = 2", toGroup));

			// One 2000 push to items@ carries both the group message and the personal one.
			JSONObject pushed = awaitPush(m300, message(toGroup));
			assertTrue(pushed.getJSONArray("messages").toString().contains(toUser));
			assertNotNull(m301.await(message(toGroup)));
			// The supervisor's own socket receives the group message too, as a member of group
			// 300.
			assertNotNull(sup.await(message(toGroup)));

			JSONArray messages = pushed.getJSONArray("messages");
			String id = null;
			// Finds the id of the personal message, which is then marked read.
			for (int i = 0; i < messages.length(); i++)
				if (messages.getJSONObject(i).getString("body").equals(toUser))
					id = messages.getJSONObject(i).getString("id");
			// 2002 echoes the msgId and stores isRead 1.
			assertEquals(id, ask(m300, "items@example.com", 2002, new JSONObject().put("msgId", id).put("isRead", 1)).getString("msgId"));
			assertEquals("1", ServerFixture.queryOne("SELECT isRead FROM directmessages WHERE id = ?", id));
			// a reply without text, and a group id that is not a number, fail
			assertEquals(ErrorCodes.GENERAL_ERROR, ask(m300, "items@example.com", 2003, new JSONObject().put("msgId", id)).getInt("status"));
			assertEquals(ErrorCodes.GENERAL_ERROR, sup.ask(1608, new JSONObject().put("to", "Demo group").put("msg", toGroup).put("type", 2)).getInt("status"));
			// Cleanup is reached only when every assertion above passed.
			ServerFixture.update("DELETE FROM directmessages WHERE body IN (?, ?)", toGroup, toUser);
		}
	}

	@Test
	public void messageReachesAConsoleThatLoggedInAgainWhenItsOldSocketCloses() throws Exception
	{
		String toUser = "p9 relogin " + UUID.randomUUID();
		try (ServerFixture.Client sup = new ServerFixture.Client(); ServerFixture.Client old = login("items2@example.com");
				ServerFixture.Client again = login("items2@example.com"))
		{
			// The agent's older socket is closed while the newer login stays open, and the push
			// must still reach the newer one.
			old.close();
			sup.login();
			sup.ask(1608, new JSONObject().put("to", "items2@example.com").put("msg", toUser).put("type", 1));
			assertNotNull(awaitPush(again, message(toUser)));
			ServerFixture.update("DELETE FROM directmessages WHERE body = ?", toUser);
		}
	}

	static JSONObject create(ServerFixture.Client client, String subject, long dueDate) throws Exception
	{
		// Every notification links demo-item-400, whose socialItemId demo-social-400 appears in
		// the listing.
		JSONObject body = new JSONObject().put("subject", subject).put("itemId", "demo-item-400").put("dueDate", dueDate);
		return ask(client, NOTIFIED, 2100, body).getJSONObject("notification");
	}

	@Test
	public void notificationIsCreatedModifiedListedAndDeleted() throws Exception
	{
		try (ServerFixture.Client client = login(NOTIFIED))
		{
			// The due date is one day ahead in seconds, so the notification cannot be pushed
			// during the test.
			long later = System.currentTimeMillis() / 1000 + 86400;
			String id = create(client, "p9 call back", later).getString("id");
			assertEquals("p9 call back", ServerFixture.queryOne("SELECT subject FROM notifications WHERE id = ? AND userId = 401", id));

			JSONObject modify = new JSONObject().put("id", id).put("subject", "p9 call again").put("itemId", "demo-item-400").put("dueDate", later);
			assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(client, NOTIFIED, 2104, modify).getInt("status"));
			assertEquals("p9 call again", ServerFixture.queryOne("SELECT subject FROM notifications WHERE id = ?", id));
			try (ServerFixture.Client other = login("items@example.com"))
			{
				// Delete and modify requests from another agent fail for this id.
				assertEquals(ErrorCodes.GENERAL_ERROR, ask(other, "items@example.com", 2102, new JSONObject().put("id", id)).getInt("status"));
				// The copy through toString keeps the owner's modify object unchanged.
				assertEquals(ErrorCodes.GENERAL_ERROR, ask(other, "items@example.com", 2104, new JSONObject(modify.toString()).put("subject", "p9 not mine")).getInt("status"));
			}

			String listed = ask(client, NOTIFIED, 2101, new JSONObject()).getJSONArray("notifications").toString();
			assertTrue(listed.contains(id) && listed.contains("p9 call again") && listed.contains("\"socialItemId\":\"demo-social-400\""), listed);

			assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(client, NOTIFIED, 2102, new JSONObject().put("id", id)).getInt("status"));
			assertNull(ServerFixture.queryOne("SELECT id FROM notifications WHERE id = ?", id));
		}
	}

	@Test
	public void dueNotificationIsPushedOnce() throws Exception
	{
		try (ServerFixture.Client client = login(NOTIFIED))
		{
			long now = System.currentTimeMillis() / 1000;
			// Clearing user 401's rows first makes the pushed array contain only the notification
			// created here.
			ServerFixture.update("DELETE FROM notifications WHERE userId = 401");
			// Due one second ago, so the next poll pushes it.
			String id = create(client, "p9 due", now - 1).getString("id");
			JSONObject pushed = awaitPush(client, f -> f.optInt("msgType") == 2103);
			assertEquals(id, pushed.getJSONArray("notifications").getJSONObject(0).getString("id"));
			// Status 1 is stored once the push has happened.
			assertEquals("1", ServerFixture.queryOne("SELECT status FROM notifications WHERE id = ?", id));

			// the next poll pushes a newer one, and only that one
			String next = create(client, "p9 due next", now - 1).getString("id");
			pushed = awaitPush(client, f -> f.optInt("msgType") == 2103);
			// Exactly one entry is expected, because the first notification is already sent and is
			// not pushed again.
			assertEquals(1, pushed.getJSONArray("notifications").length());
			assertEquals(next, pushed.getJSONArray("notifications").getJSONObject(0).getString("id"));
		}
	}
}
