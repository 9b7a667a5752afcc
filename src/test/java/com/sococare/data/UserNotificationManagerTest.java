/*
 * Stores two notifications for user 5, one with times already past and one an hour ahead, then
 * checks the full listing and the one-time delivery of the due one.
 */
package com.sococare.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class UserNotificationManagerTest
{
	@Test
	void dueNotificationIsListedAndPushedOnlyOnce() throws Exception
	{
		Db.sql("DELETE FROM notifications WHERE tenantId = ?", Db.T);
		long now = System.currentTimeMillis() / 1000;
		assertTrue(UserNotificationManager.AddNotification(Db.T, new UserNotification("n-due", 5, "call back", "i1", now - 60, now - 120, 0)));
		assertTrue(UserNotificationManager.AddNotification(Db.T, new UserNotification("n-later", 5, "later", "i2", now + 3600, now, 0)));

		// Both stored notifications come back, with i1's listed first.
		List<UserNotification> all = UserNotificationManager.getUserNotifications(Db.T, 5);
		assertEquals(2, all.size());
		assertEquals("i1", all.get(0).getItemId());

		// Only n-due's time lies before now, so it is the only one due.
		JSONArray due = UserNotificationManager.getListOfExpiredNotification(Db.T, 5L);
		assertEquals(1, due.length());
		assertEquals("n-due", due.getJSONObject(0).getString("id"));
		// A second call returns nothing, because a notification returned as due once is not
		// returned again.
		assertEquals(0, UserNotificationManager.getListOfExpiredNotification(Db.T, 5L).length());
	}
}
