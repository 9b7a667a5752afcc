/*
 * Plays the ACD side by publishing JSON to the agent-requests exchange, then watches two places:
 * the shared agent's frames, and one queue fed by both exchanges the server publishes on. Setup
 * switches the server id and tenant ownership before logging in, and teardown restores the id and
 * reloads the proxy. All tests share one agent and one queue. fromServer consumes every message it
 * polls, including ones it does not match, so a message skipped by one test is gone for later
 * ones.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.core.kernel.MessageBusDriver;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs the ACD engine drives over the bus, for tenant 600 of the demo data (Part 11): the test
 * publishes on five9.AgentRequests_600 as the ACD does and watches what the logged-in agent's
 * WebSocket receives and what the server publishes on five9.ACDRequests_600 and
 * five9.RN_CHATSERVER_90.600. Tenant 600 belongs to IM server 600, which the test's server becomes for
 * this class, so no other server on the same database and broker handles these messages too.
 */
public class AcdJobsTest
{
	static final String AGENT = "acd@example.com";
	/**
	 * One broadcast, non-durable driver serves for both subscribing and sending.
	 */
	static final MessageBusDriver.NonDurables bus = new MessageBusDriver().PubSub().Broadcast().NonDurables();
	/**
	 * Both push subscriptions feed this queue, so messages from the two exchanges arrive
	 * interleaved.
	 */
	static final LinkedBlockingQueue<byte[]> published = new LinkedBlockingQueue<byte[]>();
	/**
	 * Set once in becomeServer600AndLogIn and used by every test.
	 */
	static ServerFixture.Client agent;
	/**
	 * The server id in use before the switch to 600, put back after all tests.
	 */
	static int serverId;

	@BeforeAll
	static void becomeServer600AndLogIn() throws Exception
	{
		ServerFixture.start();
		// The subscriptions start before any ACD message is sent, so no reply published during the
		// tests is missed.
		bus.startPush("five9.ACDRequests_600", published);
		bus.startPush("five9.RN_CHATSERVER_90.600", published);
		serverId = StartupProperties.getInstance().getServerId();
		// The id must be 600 before own(600) runs loadTenants, so that the reload finds tenant 600
		// assigned to this server.
		StartupProperties.getInstance().setServerId(600);
		own(600);
		agent = new ServerFixture.Client();
		// Type 1000 logs the agent in; its agentClientID rn-600 later comes back as agentId in the
		// 45002 message.
		agent.sendAgent(1000, 600, AGENT, new JSONObject().put("tenantId", "acd").put("username", AGENT)
				.put("password", "secret").put("agentClientID", "rn-600"));
		assertEquals(ErrorCodes.GENERAL_SUCCESS, agent.awaitType(1000).getInt("status"));
	}

	@AfterAll
	static void becomeTheFixturesServerAgain() throws Exception
	{
		agent.close();
		// The id is restored before the reload, so the proxy follows the fixture's own server
		// again.
		StartupProperties.getInstance().setServerId(serverId);
		MessagingProxy.getInstance().loadTenants();
	}

	/** Gives tenant 600 to a server in tenant_resources and runs the proxy's reload pass. */
	static void own(int server) throws Exception
	{
		ServerFixture.update("UPDATE tenant_resources SET current_server = ? WHERE tenantId = 600 AND resource_type = 2", server);
		MessagingProxy.getInstance().loadTenants();
	}

	/**
	 * Publishes a message for tenant 600 and user 600 with this agent's email. Extra entries in
	 * more are alternating name and value and are put after the defaults, so they can override
	 * userId or userEmail.
	 */
	static void acd(int msgType, String itemId, Object... more) throws Exception
	{
		JSONObject m = new JSONObject().put("msgType", msgType).put("tenantId", 600).put("itemId", itemId)
				.put("userId", 600).put("userEmail", AGENT);
		// An odd count of extra arguments fails with ArrayIndexOutOfBoundsException on the last
		// name.
		for (int i = 0; i < more.length; i += 2)
			m.put((String) more[i], more[i + 1]);
		bus.basicSend("five9.AgentRequests_600", m.toString().getBytes());
	}

	/**
	 * Sends a frame as the agent and waits for the reply of the same type.
	 */
	static JSONObject ask(int msgType, JSONObject body) throws Exception
	{
		agent.sendAgent(msgType, 600, AGENT, body);
		return agent.awaitType(msgType);
	}

	/** The item id a frame or bus message is about. */
	static String id(JSONObject m)
	{
		// The paths are JSON Pointers tried in this order, and the first one present wins; a
		// message with both itemId and item.id reports itemId.
		for (String p : new String[] { "/itemId", "/interactionId", "/id", "/item/id", "/body/itemId", "/body/id" })
			if (m.optQuery(p) != null)
				return m.optQuery(p).toString();
		return null;
	}

	static Predicate<JSONObject> is(int msgType, String itemId)
	{
		// A null itemId matches any message of the type.
		return m -> m.optInt("msgType") == msgType && (itemId == null || itemId.equals(id(m)));
	}

	static JSONObject toAgent(int msgType, String itemId) throws Exception
	{
		JSONObject m = agent.await(is(msgType, itemId));
		assertNotNull(m, msgType + " " + itemId + " to the agent");
		return m;
	}

	/** The first message the server publishes back that matches, within the time, or null. */
	static JSONObject fromServer(Predicate<JSONObject> match, long seconds) throws Exception
	{
		// Each poll waits only for the time left, but at least 1 ms, so the loop ends at the first
		// empty poll after the deadline.
		long end = System.currentTimeMillis() + seconds * 1000;
		for (byte[] b; (b = published.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if (match.test(new JSONObject(new String(b))))
				return new JSONObject(new String(b));
		return null;
	}

	static JSONObject fromServer(int msgType, String itemId) throws Exception
	{
		JSONObject m = fromServer(is(msgType, itemId), 10);
		assertNotNull(m, msgType + " " + itemId + " on the bus");
		return m;
	}

	/** A column once it has the value expected, or its value after 5 s. */
	static String db(String expected, String sql, Object... args) throws Exception
	{
		// Reads up to 50 times, 100 ms apart, and stops once the value equals expected, which must
		// not be null. The last value read is returned so that a failing assertEquals shows it.
		String v = null;
		for (int i = 0; i < 50 && !expected.equals(v = ServerFixture.queryOne(sql, args)); i++)
			Thread.sleep(100);
		return v;
	}

	static String workedBy(String itemId) throws Exception
	{
		return ServerFixture.queryOne("SELECT workedById FROM socialitems WHERE id = ?", itemId);
	}

	@Test
	public void emailIsOfferedToTheGroupsCherryPickingAgents() throws Exception
	{
		// put with a null itemId leaves that key out, so id() falls through to interactionId for
		// matching.
		acd(19506, null, "interactionId", "demo-acd-601", "groupId", 600);
		assertEquals(600, toAgent(19506, "demo-acd-601").getJSONObject("item").getInt("groupId"));
	}

	@Test
	public void acdLocksAnItemOnlyWhileNobodyWorksIt() throws Exception
	{
		// With workedById cleared, the first 25002 finds the item free, gets 25003 and locks it.
		// The repeat 25002 finds it taken and gets 25004.
		ServerFixture.update("UPDATE socialitems SET workedById = 0 WHERE id = 'demo-acd-602'");
		acd(25002, "demo-acd-602");
		fromServer(25003, "demo-acd-602");
		assertEquals(1, toAgent(1102, "demo-acd-602").getJSONObject("body").getInt("workById"));
		assertEquals("1", workedBy("demo-acd-602"));
		acd(25002, "demo-acd-602");
		fromServer(25004, "demo-acd-602");
	}

	@Test
	public void offerReachesOnlyTheAddressedAgentWhenLoggedIn() throws Exception
	{
		// The first offer names another agent, so the first 19500 this agent receives must be for
		// demo-acd-601.
		acd(35000, "demo-acd-602", "userId", 601, "userEmail", "acd2@example.com", "groupId", 600);
		acd(35000, "demo-acd-601", "groupId", 600);
		assertEquals("demo-acd-601", id(toAgent(19500, null)));
	}

	@Test
	public void assignedChatIsAcceptedAndOtherItemsAreLocked() throws Exception
	{
		ServerFixture.update("UPDATE socialitems SET workedById = 0 WHERE id IN ('demo-acd-603', 'demo-acd-604')");
		// The mediaType 1 offer is followed by an 18000 accept, and the mediaType 2 offer by a
		// 1102 lock; both items end up worked by 600.
		acd(35001, "demo-acd-603", "mediaType", 1);
		toAgent(19503, "demo-acd-603");
		toAgent(18000, "demo-acd-603");
		acd(35001, "demo-acd-604", "mediaType", 2);
		toAgent(19503, "demo-acd-604");
		assertEquals(600, toAgent(1102, "demo-acd-604").getJSONObject("body").getInt("workById"));
		assertEquals("600", workedBy("demo-acd-603"));
		assertEquals("600", workedBy("demo-acd-604"));
	}

	@Test
	public void rightNowChatIsQueuedAssignedAndTerminated() throws Exception
	{
		String rn = "RN-demo-acd-650";
		// The rows are cleared so that the 45000 creates the item anew on every run.
		for (String table : new String[] { "socialitems", "socialitemsdata", "chatitems" })
			ServerFixture.update("DELETE FROM " + table + " WHERE id = ?", rn);
		acd(45000, null, "profileId", 600, "interactionId", rn, "emailAddress", "rn@example.net", "chatId", "rn-chat-650",
				"question", "Is my order shipped?", "fname", "Rn", "lname", "Customer");
		JSONObject queued = fromServer(25001, rn);
		assertEquals(1, queued.getInt("status"));
		assertEquals(600, queued.getInt("groupId"));
		assertEquals("1000", ServerFixture.queryOne("SELECT mediatype FROM socialitems WHERE id = ?", rn));

		// Assigning the item makes the server publish 45002 carrying the client id given at login.
		acd(35001, rn, "mediaType", 1);
		toAgent(19503, rn);
		assertEquals("rn-600", fromServer(45002, rn).getString("agentId"));
		toAgent(18000, rn);

		// 45001 ends the chat. wasTerminated is polled because the frame to the agent can arrive
		// before the row is written.
		acd(45001, null, "interactionId", rn);
		toAgent(17003, rn);
		assertEquals("1", db("1", "SELECT wasTerminated FROM chatitems WHERE id = ?", rn));
	}

	@Test
	public void refusedOfferMarksTheAgentRefusedAndReleasesTheItem() throws Exception
	{
		// The item starts worked by 600 so that its release back to 0 can be seen. The users row
		// is expected to read -5000 afterwards.
		ServerFixture.update("UPDATE socialitems SET workedById = 600 WHERE id = 'demo-acd-605'");
		acd(35002, "demo-acd-605");
		toAgent(19504, "demo-acd-605");
		assertNotNull(fromServer(m -> m.optInt("msgType") == 25000 && AGENT.equals(m.optString("userEmail"))
				&& m.optLong("currentStatus") == Statuses.STATUS_REFUSED_ITEM, 10));
		assertEquals("-5000", db("-5000", "SELECT currentStatusId FROM users WHERE id = 600"));
		assertEquals("0", db("0", "SELECT workedById FROM socialitems WHERE id = 'demo-acd-605'"));
	}

	@Test
	public void agentsAnswerToAnOfferGoesToTheAcd() throws Exception
	{
		// Each answer is acknowledged to the agent and forwarded: 19501 goes out as 25005 with
		// userId, and 19502 as 25006 with userEmail.
		assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(19501, new JSONObject().put("itemId", "demo-acd-601")).getInt("status"));
		assertEquals(600, fromServer(25005, "demo-acd-601").getInt("userId"));
		assertEquals(ErrorCodes.GENERAL_SUCCESS, ask(19502, new JSONObject().put("itemId", "demo-acd-602")).getInt("status"));
		assertEquals(AGENT, fromServer(25006, "demo-acd-602").getString("userEmail"));
	}

	@Test
	public void agentsLockIsReportedToTheAcdWithStartTimeInSeconds() throws Exception
	{
		ServerFixture.update("UPDATE socialitems SET workedById = 0 WHERE id = 'demo-acd-606'");
		// mediaType 2000 in the lock comes back as MEDIA_TYPE_EMAIL in the 25001. startTime is
		// checked in seconds, within a minute of now.
		ask(1102, new JSONObject().put("itemId", "demo-acd-606").put("mediaType", 2000));
		JSONObject item = fromServer(25001, "demo-acd-606");
		assertEquals(ACDItem.STATUS_TERMINATED, item.getInt("status"));
		assertEquals(ACDItem.MEDIA_TYPE_EMAIL, item.getInt("mediaType"));
		assertTrue(Math.abs(item.getLong("startTime") - System.currentTimeMillis() / 1000) < 60);
	}

	@Test
	public void proxyListensForTenantsGivenToThisServerOnlyAndSyncSendsAgents() throws Exception
	{
		Predicate<JSONObject> agentStatus = m -> m.optInt("msgType") == 25000 && AGENT.equals(m.optString("userEmail"));
		own(0);
		// Clearing the queue drops earlier 25000s so an old one cannot pass the check. With server
		// 0 owning the tenant, 35003 gets no answer for 3 s; after own(600) it yields the agent's
		// status with group 600.
		published.clear();
		acd(35003, null);
		assertNull(fromServer(agentStatus, 3));
		own(600);
		acd(35003, null);
		JSONObject status = fromServer(agentStatus, 10);
		assertNotNull(status);
		assertEquals(600, status.getJSONArray("groups").getLong(0));
	}
}
