/*
 * Checks login (1000), logout (1001), keep-alive (1108) and status change (1202), each on fresh
 * ServerFixture clients. Results are verified through the replies and through direct queries on
 * activelogins and users. The tests share only the database. The status test opens its own bus
 * subscription and always closes it in finally.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.core.kernel.MessageBusDriver;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Login and presence jobs (1000, 1001, 1108, 1202) through a real WebSocket connection. */
public class LoginJobsTest
{
	@Test
	public void loginAnswersTheAgentAndRecordsTheActiveLogin() throws Exception
	{
		try (ServerFixture.Client client = new ServerFixture.Client())
		{
			JSONObject reply = client.login();
			assertEquals(ErrorCodes.GENERAL_SUCCESS, reply.getInt("status"));
			// client.login() logs in as ServerFixture.AGENT, and the reply echoes that username.
			assertEquals(ServerFixture.AGENT, reply.getJSONObject("body").getString("username"));
			// The activelogins row is found through the agent's email, so it is tied to the
			// session just opened.
			assertNotNull(ServerFixture.queryOne("SELECT userId FROM activelogins WHERE userId = (SELECT id FROM users WHERE email = ?)", ServerFixture.AGENT));
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		try (ServerFixture.Client client = new ServerFixture.Client())
		{
			client.sendAgent(1000, 1, ServerFixture.AGENT, new JSONObject().put("tenantId", "demo").put("username", ServerFixture.AGENT).put("password", "wrong"));
			assertEquals(ErrorCodes.GENERAL_ERROR, client.awaitType(1000).getInt("status"));
		}
	}

	@Test
	public void keepAliveNeedsALogin() throws Exception
	{
		try (ServerFixture.Client client = new ServerFixture.Client(); ServerFixture.Client other = new ServerFixture.Client())
		{
			// A keep-alive before any login is answered with INVALID_SESSION, not a general error.
			client.sendAgent(1108, 1, "nobody@example.com", null);
			assertEquals(ErrorCodes.INVALID_SESSION, client.awaitType(1108).getInt("status"));
			client.login();
			assertEquals(ErrorCodes.GENERAL_SUCCESS, client.ask(1108, null).getInt("status"));
			// a socket that did not log in cannot act as the agent, nor log it out
			assertEquals(ErrorCodes.INVALID_SESSION, other.ask(1108, null).getInt("status"));
			assertEquals(ErrorCodes.GENERAL_ERROR, other.ask(1001, null).getInt("status"));
			// The first client's session survives the other socket's logout attempt.
			assertEquals(ErrorCodes.GENERAL_SUCCESS, client.ask(1108, null).getInt("status"));
		}
	}

	@Test
	public void changeStatusIsStoredAndSentToTheAcd() throws Exception
	{
		BlockingQueue<byte[]> acd = new LinkedBlockingQueue<byte[]>();
		String push = new MessageBusDriver().PubSub().Broadcast().NonDurables().startPush("five9.ACDRequests_1", acd);
		try (ServerFixture.Client client = new ServerFixture.Client())
		{
			client.login();
			// Cleared after login so that the poll below sees the frame caused by the status
			// change.
			acd.clear();
			JSONObject reply = client.ask(1202, new JSONObject().put("statusId", Statuses.STATUS_BUSY));
			assertEquals(ErrorCodes.GENERAL_SUCCESS, reply.getInt("status"));
			// STATUS_BUSY is expected to be stored as currentStatusId 1.
			assertEquals("1", ServerFixture.queryUntil("1", "SELECT currentStatusId FROM users WHERE email = ?", ServerFixture.AGENT));
			// If nothing arrives within 10 s, poll returns null and new String throws, which fails
			// the test.
			JSONObject sent = new JSONObject(new String(acd.poll(10, TimeUnit.SECONDS)));
			assertEquals(25000, sent.getInt("msgType"));
		}
		finally
		{
			// Runs even when an assertion fails, so the subscription does not outlive the test.
			new MessageBusDriver().PubSub().Broadcast().NonDurables().stopPush(push);
		}
	}

	@Test
	public void logoutRemovesTheActiveLogin() throws Exception
	{
		try (ServerFixture.Client client = new ServerFixture.Client())
		{
			client.login();
			assertEquals(ErrorCodes.GENERAL_SUCCESS, client.ask(1001, null).getInt("status"));
			// After logout the row is gone, and a later keep-alive on the same socket gets
			// INVALID_SESSION.
			assertNull(ServerFixture.queryOne("SELECT userId FROM activelogins WHERE userId = (SELECT id FROM users WHERE email = ?)", ServerFixture.AGENT));
			client.sendAgent(1108, 1, ServerFixture.AGENT, null);
			assertEquals(ErrorCodes.INVALID_SESSION, client.awaitType(1108).getInt("status"));
		}
	}
}
