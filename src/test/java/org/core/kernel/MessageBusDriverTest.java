/*
 * Starts a push subscription on a fresh broadcast exchange and sends to it through separate driver
 * instances. It checks that delivery into the queue stops once a different driver stops the
 * subscription by its id.
 */
package org.core.kernel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Needs RabbitMQ on localhost:5672 (scripts/services.sh). */
public class MessageBusDriverTest
{
	@Test
	public void pushDeliversUntilStoppedFromAnotherDriver() throws Exception
	{
		// nanoTime makes the exchange name unique, so messages from earlier runs cannot reach the
		// sink.
		String exchange = "test.bus." + System.nanoTime();
		LinkedBlockingQueue<byte[]> sink = new LinkedBlockingQueue<byte[]>();
		String id = new MessageBusDriver().PubSub().Broadcast().NonDurables().startPush(exchange, sink);

		new MessageBusDriver("bin").PubSub().Broadcast().NonDurables().basicSend(exchange, "one".getBytes());
		assertArrayEquals("one".getBytes(), sink.poll(5, TimeUnit.SECONDS));

		// stopPush runs on a new driver, so the returned id alone must identify the subscription.
		new MessageBusDriver().PubSub().Broadcast().NonDurables().stopPush(id);
		new MessageBusDriver().PubSub().Broadcast().NonDurables().basicSend(exchange, "two".getBytes());
		// A second with no message is taken to mean nothing was delivered.
		assertNull(sink.poll(1, TimeUnit.SECONDS));
	}
}
