/*
 * Inserts one reply row for tenant 1, runs the server's fixResponseTime, then reads the
 * firstresponse row with the same id back as one space-joined string of tenant, time, user and
 * profile; the finally block deletes both rows even when the assertion fails.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** fixResponseTime rebuilds firstresponse from socialitemsreplies through FirstResponseData. */
public class FixResponseTimeTest
{
	@Test
	public void replyBecomesFirstResponse() throws Exception
	{
		String id = "frt-" + System.nanoTime();
		ServerFixture.update("INSERT INTO socialitemsreplies (id,parentId,tenantId,profileId,replyTime,userId) VALUES (?,?,1,7,1700000000,42)", id, id);
		try
		{
			RenbeLioIMServer.fixResponseTime();
			assertEquals("1 1700000000 42 7", ServerFixture.queryOne(
					"SELECT CONCAT_WS(' ',tenantId,replyTime,userId,profileId) FROM firstresponse WHERE id = ?", id));
		}
		finally
		{
			ServerFixture.update("DELETE FROM socialitemsreplies WHERE id = ?", id);
			ServerFixture.update("DELETE FROM firstresponse WHERE id = ?", id);
		}
	}
}
