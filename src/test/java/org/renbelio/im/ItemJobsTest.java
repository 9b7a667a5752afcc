/*
 * Drives the work-item messages over a logged-in client and checks three things: the reply, the
 * rows through direct SQL, and the frames published on the ACD request topic. One queue is filled
 * by a bus subscription opened in @BeforeAll, after the server fixture is started, and closed in
 * @AfterAll. resetItems restores items 300 to 302 and empties that queue before every test and
 * once more after the last one. The helpers chain as follows: login must succeed, ask sends as ME
 * and waits for the reply of the same msgType, acd scans the queue for a matching frame, and row
 * reads one value.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.core.kernel.MessageBusDriver;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Work-item jobs (1100-1104, 1500, 1503-1505, 1616, 1706, 1751-1753) through a real WebSocket, as the
 * demo agents items@example.com (user 300) and items2@example.com (user 301) on the demo items 300-303.
 */
public class ItemJobsTest
{
	/**
	 * Every ask is sent as ME. OTHER only logs in as the receiving agent of a transfer.
	 */
	static final String ME = "items@example.com", OTHER = "items2@example.com";
	static final String AUTHOR = "demo-author-0000-0000-0000-000000000300";
	/**
	 * The queue is shared by all tests and may also receive frames from elsewhere. That is why
	 * acd() filters by msgType and key, and resetItems clears it.
	 */
	static final BlockingQueue<byte[]> acd = new LinkedBlockingQueue<byte[]>();
	/**
	 * Holds the handle returned by startPush, which stopPush needs to end the subscription.
	 */
	static String push;

	static ServerFixture.Client login(String email) throws Exception
	{
		ServerFixture.Client client = new ServerFixture.Client();
		client.sendAgent(1000, 1, email, new JSONObject().put("tenantId", "demo").put("username", email).put("password", "secret"));
		// Any status other than GENERAL_SUCCESS fails the calling test at this point.
		assertEquals(ErrorCodes.GENERAL_SUCCESS, client.awaitType(1000).getInt("status"));
		return client;
	}

	static JSONObject ask(ServerFixture.Client client, int msgType, JSONObject body) throws Exception
	{
		// The sender is always ME, whichever client is passed. The reply is the first frame of the
		// same msgType.
		client.sendAgent(msgType, 1, ME, body);
		return client.awaitType(msgType);
	}

	static JSONObject item(String id)
	{
		return new JSONObject().put("itemId", id);
	}

	/** The first message of that msgType and key value on five9.ACDRequests_1 within 10 s (other tests may send too). */
	static JSONObject acd(int msgType, String key, String value) throws Exception
	{
		// Each poll waits up to 10 s, so the wait restarts after every unrelated frame. Frames
		// that do not match are taken off the queue and discarded.
		for (byte[] b; (b = acd.poll(10, TimeUnit.SECONDS)) != null;)
		{
			JSONObject m = new JSONObject(new String(b));
			// optString gives an empty string for a missing key, so a frame without that key never
			// matches a non-empty value.
			if (m.getInt("msgType") == msgType && value.equals(m.optString(key)))
				return m;
		}
		// Reached only when a poll times out with nothing left to read.
		throw new AssertionError("no " + msgType + " on the bus");
	}

	static String row(String sql) throws Exception
	{
		return ServerFixture.queryOne(sql);
	}

	@BeforeAll
	static void listen() throws Exception
	{
		ServerFixture.start();
		// The subscription starts only after the fixture is running, so frames from the first test
		// are not missed.
		push = new MessageBusDriver().PubSub().Broadcast().NonDurables().startPush("five9.ACDRequests_1", acd);
	}

	@AfterAll
	static void stop() throws Exception
	{
		resetItems();
		new MessageBusDriver().PubSub().Broadcast().NonDurables().stopPush(push);
	}

	/** Items 300 and 301 queued, 302 locked by user 301 (as loaded); 300 without manual tags. */
	@BeforeEach
	void reset() throws Exception
	{
		resetItems();
	}

	static void resetItems() throws Exception
	{
		// The IF locks item 302 to user 301 and frees 300 and 301. All three also get wasResponded
		// 0 and dispositionId -1.
		ServerFixture.update("UPDATE socialitems SET workedById = IF(id = 'demo-item-302', 301, 0), wasResponded = 0, dispositionId = -1"
				+ " WHERE id IN ('demo-item-300', 'demo-item-301', 'demo-item-302')");
		ServerFixture.update("UPDATE socialitemstags SET manualIssue = NULL, manualSentiment = NULL, manualSpam = NULL WHERE socialItemId = 'demo-item-300'");
		ServerFixture.update("UPDATE socialitemsdata SET fullData = 'My router does not start since yesterday.' WHERE id = 'demo-item-301'");
		// Clearing here drops bus frames left over from earlier tests or from the reset itself.
		acd.clear();
	}

	@Test
	public void getItemsGivesMyItemsTheQueueAndTheAuthorsHistory() throws Exception
	{
		// Item 301 is made ME's own, and its text is given a mixed-case script tag and an ONERROR
		// attribute to check how the list output is rewritten.
		ServerFixture.update("UPDATE socialitems SET workedById = 300 WHERE id = 'demo-item-301'");
		ServerFixture.update("UPDATE socialitemsdata SET fullData = 'My router <SCRIPT>x()</SCRIPT><img src=r ONERROR=x()>' WHERE id = 'demo-item-301'");
		try (ServerFixture.Client client = login(ME))
		{
			String items = ask(client, 1100, new JSONObject().put("startId", 1).put("stopId", 50)).getJSONObject("body").toString();
			assertTrue(items.contains("\"demo-item-301\"") && items.contains("\"demo-item-300\""), items);
			// The expected output has the script tag lower-cased behind an HTML comment opener,
			// and the handler attribute renamed with a data- prefix.
			assertTrue(items.contains("My router <!--<script>x()") && items.contains(" data-onERROR="), items);
			// Item 302 is locked by user 301, so it must not be in ME's list.
			assertFalse(items.contains("\"demo-item-302\""), items);
			// With location history and an authorId, the reply carries that author's notes and
			// items, including 303, which is not in the queue.
			JSONObject history = ask(client, 1100, new JSONObject().put("startId", 1).put("stopId", 50).put("location", "history").put("authorId", AUTHOR));
			assertTrue(history.getJSONArray("notes").toString().contains("Customer prefers e-mail."));
			assertTrue(history.getJSONObject("body").toString().contains("demo-item-303"));
		}
	}

	@Test
	public void lockIsSentToAllAndTheAcdAndRefusedWhenTheItemIsTaken() throws Exception
	{
		try (ServerFixture.Client client = login(ME))
		{
			JSONObject reply = ask(client, 1102, item("demo-item-300").put("mediaType", 24));
			assertEquals(300, reply.getJSONObject("body").getLong("workById"));
			assertEquals("300", row("SELECT workedById FROM socialitems WHERE id = 'demo-item-300'"));
			// A successful lock also publishes a 25001 frame for the item, with status
			// STATUS_TERMINATED.
			JSONObject sent = acd(25001, "itemId", "demo-item-300");
			assertEquals(ACDItem.STATUS_TERMINATED, sent.getInt("status"));

			// 302 is locked by user 301, so no 1102 reply is expected. The 1108 sent right after
			// acts as a marker: if the first of the two that arrives is 1108, no lock reply came.
			client.sendAgent(1102, 1, ME, item("demo-item-302"));
			client.sendAgent(1108, 1, ME, null);
			assertEquals(1108, client.await(m -> m.optInt("msgType") == 1102 || m.optInt("msgType") == 1108).getInt("msgType"));
			assertEquals("301", row("SELECT workedById FROM socialitems WHERE id = 'demo-item-302'"));
		}
	}

	@Test
	public void releaseGivesBackOnlyMyItem() throws Exception
	{
		ServerFixture.update("UPDATE socialitems SET workedById = 300 WHERE id = 'demo-item-300'");
		try (ServerFixture.Client client = login(ME))
		{
			// A release clears workedById and sets dispositionId to 1, which the row check reads
			// as "0 1".
			assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(client, 1103, item("demo-item-300").put("mediaType", 24)).getInt("status"));
			assertEquals("0 1", row("SELECT CONCAT(workedById, ' ', dispositionId) FROM socialitems WHERE id = 'demo-item-300'"));
			// Releasing an item held by another agent is refused, and its lock stays with user
			// 301.
			assertEquals(ErrorCodes.GENERAL_ERROR, ask(client, 1103, item("demo-item-302")).getInt("status"));
			assertEquals("301", row("SELECT workedById FROM socialitems WHERE id = 'demo-item-302'"));
		}
	}

	@Test
	public void dispositionClosesOrReleasesAndNeedsAllItsFields() throws Exception
	{
		ServerFixture.update("UPDATE socialitems SET workedById = 300 WHERE id IN ('demo-item-300', 'demo-item-301')");
		try (ServerFixture.Client client = login(ME))
		{
			// isClose 1 keeps the item with the agent, sets wasResponded 1 and dispositionId 300,
			// and adds a history row in itemsdispositions.
			JSONObject reply = ask(client, 1101, item("demo-item-300").put("dispositionId", 300).put("isClose", 1).put("mediaType", 24));
			assertEquals(300, reply.getJSONObject("body").getLong("dispositionId"));
			assertEquals("300 1 300", row("SELECT CONCAT(workedById, ' ', wasResponded, ' ', dispositionId) FROM socialitems WHERE id = 'demo-item-300'"));
			assertEquals("300", row("SELECT dispositionId FROM itemsdispositions WHERE id = 'demo-item-300' ORDER BY updateTime DESC LIMIT 1"));

			// isClose 2 with mediaType 2000 releases the item instead. The server pushes a 1103
			// for it before the 1101 reply, and the row ends as "0 0 301".
			client.sendAgent(1101, 1, ME, item("demo-item-301").put("dispositionId", 301).put("isClose", 2).put("mediaType", 2000));
			assertEquals("demo-item-301", client.awaitType(1103).getJSONObject("body").getString("itemId"));
			assertEquals(ErrorCodes.GENERAL_SUCCESS, client.awaitType(1101).getInt("status"));
			assertEquals("0 0 301", row("SELECT CONCAT(workedById, ' ', wasResponded, ' ', dispositionId) FROM socialitems WHERE id = 'demo-item-301'"));

			// The same request without isClose and mediaType is refused.
			assertEquals(ErrorCodes.GENERAL_ERROR, ask(client, 1101, item("demo-item-300").put("dispositionId", 300)).getInt("status"));
		}
	}

	@Test
	public void transferToGroupReleasesTheEmailAndQueuesItForTheGroup() throws Exception
	{
		ServerFixture.update("UPDATE socialitems SET workedById = 300 WHERE id = 'demo-item-301'");
		try (ServerFixture.Client client = login(ME))
		{
			// A group transfer pushes a 1103 release and frees the row. It then publishes a 25001
			// frame carrying groupId 300 and STATUS_NEW.
			client.sendAgent(1751, 1, ME, item("demo-item-301").put("mediaType", 2000).put("groupId", 300));
			assertEquals("demo-item-301", client.awaitType(1103).getJSONObject("body").getString("itemId"));
			assertEquals("0", row("SELECT workedById FROM socialitems WHERE id = 'demo-item-301'"));
			JSONObject sent = acd(25001, "itemId", "demo-item-301");
			assertEquals(300, sent.getLong("groupId"));
			assertEquals(ACDItem.STATUS_NEW, sent.getInt("status"));
		}
	}

	@Test
	public void transferToAgentHandsTheItemToTheOtherAgent() throws Exception
	{
		ServerFixture.update("UPDATE socialitems SET workedById = 300 WHERE id = 'demo-item-300'");
		// Two sockets are used so the receiving agent's 1753 push can be observed.
		try (ServerFixture.Client client = login(ME); ServerFixture.Client other = login(OTHER))
		{
			JSONObject body = item("demo-item-300").put("mediaType", 24).put("toEmail", OTHER).put("toAgentId", 301)
					.put("toAgentName", "Second Agent").put("socialItemId", "demo-social-300");
			// The target agent is given by email, id and display name, and the reply comes back to
			// the sender.
			assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(client, 1752, body).getInt("status"));
			assertTrue(other.awaitType(1753).getJSONArray("body").toString().contains("demo-item-300"));
			assertEquals("301", row("SELECT workedById FROM socialitems WHERE id = 'demo-item-300'"));
		}
	}

	@Test
	public void replyWithSubmitType0IsStored() throws Exception
	{
		// The random suffix makes the reply text unique, so the lookup below finds only this run's
		// row.
		String text = "We are on it " + UUID.randomUUID();
		try (ServerFixture.Client client = login(ME))
		{
			JSONObject body = item("demo-item-300").put("replyMsg", text).put("mediaType", 24).put("profileId", 300)
					.put("socialItemId", "demo-social-300").put("submitType", 0);
			assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(client, 1104, body).getInt("status"));
			assertEquals("300", ServerFixture.queryOne("SELECT userId FROM socialitemsreplies WHERE parentId = 'demo-item-300' AND replyText = ?", text));
		}
	}

	@Test
	public void notesTagsAndAttributesAreStored() throws Exception
	{
		String note = "Asked for the invoice " + UUID.randomUUID();
		try (ServerFixture.Client client = login(ME))
		{
			assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(client, 1500, item("demo-item-300").put("note", note).put("authorId", AUTHOR)).getInt("status"));
			assertEquals("300", ServerFixture.queryOne("SELECT userId FROM itemsnotes WHERE socialItemId = 'demo-item-300' AND note = ?", note));
			// clusterId 301 is stored as manualIssue. Sentiment and spam go to manualSentiment and
			// manualSpam, giving "301 1 1".
			ask(client, 1503, item("demo-item-300").put("clusterId", 301));
			ask(client, 1504, item("demo-item-300").put("sentiment", 1));
			ask(client, 1505, item("demo-item-300").put("spam", 1));
			assertEquals("301 1 1", row("SELECT CONCAT(manualIssue, ' ', manualSentiment, ' ', manualSpam) FROM socialitemstags WHERE socialItemId = 'demo-item-300'"));
			// The attributes are sent as a JSON string, not as a JSONArray.
			String attributes = "[{\"attributeId\":\"demo-att-300\",\"valueId\":\"demo-attval-301\"}]";
			assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(client, 1706, item("demo-item-300").put("attributes", attributes)).getInt("status"));
			assertEquals("demo-attval-301", row("SELECT attributeValue FROM itemsAttributes WHERE itemId = 'demo-item-300' AND attributeId = 'demo-att-300'"));
		}
	}

	@Test
	public void callbackUrlIsAShortLinkToTheGroupsCallback() throws Exception
	{
		try (ServerFixture.Client client = login(ME))
		{
			// The short link ends in the requestCode of a callbacks row, whose redirectURL is
			// group 300's callback address.
			String url = ask(client, 1616, item("demo-item-300").put("groupId", 300)).getString("url");
			assertTrue(url.startsWith("https://shortlink.example/cb/"), url);
			assertEquals("https://callback.example/call?number=+15550100",
					ServerFixture.queryOne("SELECT redirectURL FROM callbacks WHERE requestCode = ?", url.substring(url.lastIndexOf('/') + 1)));
		}
	}
}
