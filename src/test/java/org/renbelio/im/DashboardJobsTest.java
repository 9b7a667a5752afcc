/*
 * Checks the wallboard, supervisor-totals and dashboard messages through one logged-in agent
 * client against demo rows of profile 400. login() first rewrites demo-item-401's times relative
 * to now, so the time-based totals hold on whatever day the tests run. It also starts the
 * WallboardThread singleton if that thread has never been started. Every check goes through
 * agent.ask(), and find() picks entries out of the reply lists by key.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Wallboard (1111), supervisor totals (1607) and dashboards (1900-1903) on the demo rows of profile 400. */
public class DashboardJobsTest
{
	static ServerFixture.Client agent;

	@BeforeAll
	static void login() throws Exception
	{
		// Epoch seconds: assigned at now-4200 and resolved at now-600, which is 3600 s apart,
		// matching the hour in the comment below.
		long now = System.currentTimeMillis() / 1000;
		// demo-item-401 was answered by user 401 ten minutes ago, an hour after it was assigned
		ServerFixture.update("UPDATE socialitems SET assignedTime = ?, resDate = ?, dispositionTime = ? WHERE id = 'demo-item-401'", now - 4200, now - 600, now - 600);
		// start() on a thread that was already started throws IllegalThreadStateException, so the
		// state is checked under a lock on the class before starting.
		synchronized (WallboardThread.class)
		{
			if (WallboardThread.getInstance().getState() == Thread.State.NEW)
				WallboardThread.getInstance().start();
		}
		agent = new ServerFixture.Client();
		agent.login();
	}

	@AfterAll
	static void close() throws Exception
	{
		agent.close();
	}

	/**
	 * Compares the string forms, so the int 400 matches a field holding 400 or "400". Returns the
	 * first match, or null when none.
	 */
	static JSONObject find(JSONArray list, String key, Object value)
	{
		for (int i = 0; i < list.length(); i++)
			if (String.valueOf(value).equals(list.getJSONObject(i).get(key).toString()))
				return list.getJSONObject(i);
		return null;
	}

	static JSONObject escalations() throws Exception
	{
		// Besides returning group 400's totals, this asserts that profile 400 has exactly one
		// assigned item on every call.
		JSONObject totals = agent.ask(1111, null).getJSONObject("totals");
		assertEquals(1, find(totals.getJSONArray("profiles"), "id", 400).getJSONObject("socialTotals").getInt("assigned"));
		return find(totals.getJSONArray("groups"), "id", 400).getJSONObject("socialTotals");
	}

	@Test
	public void wallboardTotalsAreRefreshedEveryTenSeconds() throws Exception
	{
		JSONObject group = escalations();
		assertEquals(1, group.getInt("inQueue"));
		assertEquals(1, group.getInt("closed"));
		String item = "p9-item-" + UUID.randomUUID();
		// A new row in profile 400 with dispositionId -1, which should raise the group's inQueue
		// from 1 to 2.
		ServerFixture.update("INSERT INTO socialitems (id, tenantId, profileId, mediatype, dispositionId) VALUES (?, 1, 400, 24, -1)", item);
		try
		{
			// Polls once a second for up to 25 s, which covers more than two of the ten-second
			// refreshes.
			long end = System.currentTimeMillis() + 25000;
			while (escalations().getInt("inQueue") == 1 && System.currentTimeMillis() < end)
				Thread.sleep(1000);
			assertEquals(2, escalations().getInt("inQueue"));
		}
		finally
		{
			ServerFixture.update("DELETE FROM socialitems WHERE id = ?", item);
		}
	}

	@Test
	public void supervisorTotalsCountTheAgentsItems() throws Exception
	{
		JSONObject user = find(agent.ask(1607, null).getJSONArray("body"), "userId", 401);
		JSONObject social = user.getJSONObject("socialTotals");
		assertEquals(1, social.getInt("outreached"));
		assertEquals(1, social.getInt("assigned"));
		// working time only (SLA calendar: weekdays 08:00-18:00 UTC), at most the hour on the clock
		assertTrue(social.getLong("maxHandleTime") <= 3600, social.toString());
	}

	@Test
	public void influenceRelevancyRanksTheProfilesAuthors() throws Exception
	{
		// The virtualScreenId sent is expected back unchanged in the reply.
		JSONObject reply = agent.ask(1900, new JSONObject().put("profileId", 400).put("dashBoardId", 400).put("virtualScreenId", 7));
		assertEquals(7, reply.getInt("virtualScreenId"));
		JSONArray totals = reply.getJSONArray("totals");
		assertEquals(2, totals.length());
		// the top author first; relevancy 0-10 is shown as 0-100
		JSONObject dana = totals.getJSONObject(0);
		assertEquals("Dana Demo", dana.getString("author"));
		assertEquals(2, dana.getInt("value"));
		assertEquals(70, dana.getInt("x"));
		assertEquals(40, dana.getInt("y"));
		assertEquals(1, dana.getInt("positive"));
		assertEquals(1, dana.getInt("negative"));
	}

	@Test
	public void templatesAndVirtualScreensAreListed() throws Exception
	{
		JSONArray templates = agent.ask(1901, null).getJSONArray("totals");
		assertEquals("Influence and relevancy", find(templates, "id", 400).getString("displayName"));
		JSONObject screen = find(agent.ask(1902, null).getJSONArray("totals"), "id", "demo-screen-400");
		assertEquals(400, screen.getJSONArray("dashboards").getJSONObject(0).getInt("dashboardTemplateId"));
	}

	@Test
	public void updateVirtualScreenReplacesItsDashboards() throws Exception
	{
		String screen = "p9-screen-" + UUID.randomUUID();
		// Screen and config rows are inserted directly, with template 400 as the starting
		// dashboard.
		ServerFixture.update("INSERT INTO virtualscreens (id, userId, displayName) VALUES (?, 1, 'p9 old')", screen);
		ServerFixture.update("INSERT INTO virtualscreensconfig (virtualScreenId, dashBoardTemplateId) VALUES (?, 400)", screen);
		JSONObject dashboard = new JSONObject().put("dashboardTemplateId", 401).put("filterReportDateRangeStart", 1).put("filterReportDateRangeEnd", 2)
				.put("filterDataIntervals", 1).put("filterGroupId", 400).put("filterProfileId", 400).put("filterClusterId", -1)
				.put("filterDispositionId", -1).put("filterInfluenceScore", 0).put("filterSPAM", 0).put("filterSentiment", 0)
				.put("position", 2).put("refreshTime", 30).put("filterAttributes", new JSONArray()).put("filterMedia", new JSONObject().put("24", true));
		// The dashboards are sent as a JSON string, not as an array.
		JSONObject body = new JSONObject().put("virtualScreenId", screen).put("displayName", "p9 new").put("dashboards", new JSONArray().put(dashboard).toString());
		try
		{
			JSONObject updated = agent.ask(1903, body).getJSONArray("totals").getJSONObject(0);
			assertEquals("p9 new", updated.getString("displayName"));
			assertEquals(401, updated.getJSONArray("dashboards").getJSONObject(0).getInt("dashboardTemplateId"));
			// Only "401" in the group list shows that the old template-400 row was replaced rather
			// than kept beside the new one.
			assertEquals("401", ServerFixture.queryOne("SELECT GROUP_CONCAT(dashBoardTemplateId) FROM virtualscreensconfig WHERE virtualScreenId = ?", screen));
		}
		finally
		{
			// Config rows are deleted before the screen row they refer to.
			ServerFixture.update("DELETE FROM virtualscreensconfig WHERE virtualScreenId = ?", screen);
			ServerFixture.update("DELETE FROM virtualscreens WHERE id = ?", screen);
		}
	}
}
