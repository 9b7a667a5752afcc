/*
 * Uses ItemJobsTest's login and ask helpers to send settings, lookup and home-total requests
 * through an agent socket. It checks the replies, the database rows and, for settings, the 25000
 * message pushed to the ACD listener. The settings test also checks that an empty body and a
 * socket that never logged in are refused.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Settings (1003, 1004), reference data (1105, 1200, 1201, 1501-1502, 1601, 1603, 1704, 1750) and home totals (1606). */
public class SettingsJobsTest
{
	static final String ME = ItemJobsTest.ME;

	@Test
	public void settingsAreStoredSentToTheAcdAndReadBack() throws Exception
	{
		// The value lies between 1 and 1000 and comes from the clock, so a value left by an
		// earlier run is unlikely to match; e.g. a time ending in 437 ms gives 438.
		int refreshRate = (int) (System.currentTimeMillis() % 1000) + 1;
		JSONObject settings = new JSONObject().put("isFIFO", true).put("dateRangeStart", 0).put("dateRangeEnd", 0).put("profileId", -1)
				.put("refreshRate", refreshRate).put("dispositionId", -1).put("clusterId", -1).put("isSpam", -1).put("isSentiment", -1)
				.put("priority", -1).put("includeMine", 1).put("dispositions", "[]").put("clusters", "[]").put("profiles", "[]")
				.put("spams", "[]").put("priorities", "[]").put("lockByDate", 7).put("chatACDType", 1).put("emailACDType", 1).put("socialACDType", 2);
		// no username and no sentiments: the fields after them are still read
		ItemJobsTest.listen();
		try (ServerFixture.Client client = ItemJobsTest.login(ME); ServerFixture.Client stranger = new ServerFixture.Client())
		{
			// Cleared after login so the lookup below sees only messages sent from here on.
			ItemJobsTest.acd.clear();
			assertEquals(ErrorCodes.GENERAL_SUCCESS, ItemJobsTest.ask(client, 1004, settings).getInt("status"));
			// The three request values must land in row 300 of usersfilter, joined in the order
			// refreshRate, socialACDtype, lockByDate.
			assertEquals(refreshRate + " 2 7", ServerFixture.queryOne("SELECT CONCAT(refreshRate, ' ', socialACDtype, ' ', lockByDate) FROM usersfilter WHERE id = 300"));
			assertEquals(2, ItemJobsTest.acd(25000, "userEmail", ME).getInt("acdSocial"));
			JSONObject read = ItemJobsTest.ask(client, 1003, null).getJSONObject("body");
			assertEquals(refreshRate, read.getInt("refreshRate"));
			assertEquals(2, read.getInt("socialACDType"));

			assertEquals(ErrorCodes.GENERAL_ERROR, ItemJobsTest.ask(client, 1004, new JSONObject()).getInt("status"));
			stranger.sendAgent(1003, 1, "nobody@example.com", null);
			assertEquals(ErrorCodes.INVALID_SESSION, stranger.awaitType(1003).getInt("status"));
			stranger.sendAgent(1004, 1, "nobody@example.com", settings);
			assertEquals(ErrorCodes.INVALID_SESSION, stranger.awaitType(1004).getInt("status"));
		}
		finally
		{
			// Sets socialACDtype back to 1 for the tests that run after this one.
			ServerFixture.update("UPDATE usersfilter SET socialACDtype = 1 WHERE id = 300");
			ItemJobsTest.stop();
		}
	}

	@Test
	public void referenceDataAnswersWithTheTenantsRows() throws Exception
	{
		// Each pair is a request type and a text that its reply must contain.
		String[][] expected = { { "1200", "Lunch" }, { "1201", "Demo care" }, { "1105", "Solved" }, { "1501", "Router does not start" },
				{ "1502", "Billing" }, { "1603", "Demo group" }, { "1750", "Demo group" }, { "1601", ItemJobsTest.OTHER }, { "1704", "Twitter" } };
		try (ServerFixture.Client client = ItemJobsTest.login(ME))
		{
			for (String[] e : expected)
			{
				JSONObject reply = ItemJobsTest.ask(client, Integer.parseInt(e[0]), null);
				assertEquals(ErrorCodes.GENERAL_SUCCESS, reply.getInt("status"), e[0]);
				assertTrue(reply.toString().contains(e[1]), e[0] + " " + reply);
			}
		}
	}

	@Test
	public void homeTotalsCountMyAnsweredItems() throws Exception
	{
		// Gives the seeded item demo-item-303 a resolve date 600 s in the past, so 1606 has a
		// recent answered item to count.
		ServerFixture.update("UPDATE socialitems SET resDate = UNIX_TIMESTAMP() - 600 WHERE id = 'demo-item-303'");
		try (ServerFixture.Client client = ItemJobsTest.login(ME))
		{
			assertTrue(ItemJobsTest.ask(client, 1606, null).getJSONObject("body").getInt("myOutreached") > 0);
		}
	}
}
