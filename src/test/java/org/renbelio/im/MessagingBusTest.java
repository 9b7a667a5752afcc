/*
 * Registers tenant 9001 as served by this server's id and subscribes a local queue to the tenant's
 * ACD reply exchange. It then starts the server's listener for that tenant and sends a lock
 * request for an unknown item, which must come back as 25004 naming that item. After
 * stopListeningToQueue, a second request must draw no reply, which shows the listener is gone.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.core.kernel.MessageBusDriver;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An ACD lock request (25002) on five9.AgentRequests_<t> for an item that does not exist is
 * answered by the server with 25004 (lock failed) on five9.ACDRequests_<t>.
 */
public class MessagingBusTest
{
	@Test
	public void acdRequestsAreHandledAndAnsweredUntilListeningStops() throws Exception
	{
		ServerFixture.start();
		Long t = 9001L;
		MessagingProxy.getInstance().mapOfTenantServers.put(t, new TenantServers(t, StartupProperties.getInstance().getServerId()));
		MessageBusDriver.NonDurables bus = new MessageBusDriver().PubSub().Broadcast().NonDurables();
		LinkedBlockingQueue<byte[]> acd = new LinkedBlockingQueue<byte[]>();
		// The reply queue is attached before any request is sent, so a reply published at once
		// already has a subscriber.
		String acdId = bus.startPush("five9.ACDRequests_" + t, acd);

		String id = Messaging.getInstance().startListeningToQueue(t);
		assertNotNull(id);
		bus.basicSend("five9.AgentRequests_" + t, lock(t, "no-such-item").getBytes());
		byte[] reply = acd.poll(10, TimeUnit.SECONDS);
		assertNotNull(reply);
		JSONObject json = new JSONObject(new String(reply));
		assertEquals(25004, json.getInt("msgType"));
		assertEquals("no-such-item", json.getString("itemId"));

		Messaging.getInstance().stopListeningToQueue(t, id);
		bus.basicSend("five9.AgentRequests_" + t, lock(t, "after-stop").getBytes());
		// Three quiet seconds count as no reply; a reply arriving later would not be seen.
		assertNull(acd.poll(3, TimeUnit.SECONDS));
		bus.stopPush(acdId);
	}

	private static String lock(Long t, String itemId)
	{
		return new JSONObject().put("msgType", 25002).put("tenantId", t).put("itemId", itemId).toString();
	}
}
