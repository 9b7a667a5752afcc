/*
 * Checks that Author.getWorkedByIdForAuthor picks the agent who most recently worked a person
 * within a time window. The test seeds two agent users and several responded items of tenant 77,
 * then queries with a wide window and a narrow one.
 */
package com.sococare.authorManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.renbelio.im.ServerFixture;

/** Agent stickiness on rows of tenant 77, which holds no other data. */
class AuthorTest
{
	/**
	 * Binds its three values in order; for the users insert they become id, the text agent and id
	 * again, so CONCAT gives emails like agent770001.
	 */
	static void sql(String query, long agentId, String personId, long assignedTime)
	{
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(77L, TenantAccessManager.WRITE_CONNECTION);
		db.CreatePrepareStatement(query);
		db.SetField(1, agentId);
		db.SetField(2, personId);
		db.SetField(3, assignedTime);
		db.InsertUpdate();
		db.Disconnect();
	}

	@Test
	void latestAgentWhoWorkedThePersonWithinTheWindow() throws Exception
	{
		ServerFixture.start();
		String person = UUID.randomUUID().toString();
		long now = System.currentTimeMillis() / 1000;
		// INSERT IGNORE lets reruns succeed once the users exist.
		for (long agent = 770001; agent <= 770002; agent++)
			sql("INSERT IGNORE INTO users (id, tenantId, email) VALUES (?, 77, CONCAT(?, ?))", agent, "agent", agent);
		String item = "INSERT INTO socialitems (id, tenantId, workedById, personId, assignedTime, wasResponded) VALUES (UUID(), 77, ?, ?, ?, 1)";
		sql(item, 770001, person, now - 100);
		sql(item, 770002, person, now - 50);
		// The newest row for this person, with agent 1, which the test expects to be passed over.
		sql(item, 1, person, now - 5);
		sql(item, 770001, "someone else", now - 1);

		// With 80 seconds the now-100 row falls outside and 770002 at now-50 is the latest
		// remaining agent.
		AgentData agent = Author.getWorkedByIdForAuthor(77L, person, 80);
		assertEquals(770002L, agent.getAgentId());
		assertEquals("agent770002", agent.getAgentEmail());
		// With 30 seconds only the agent-1 row is recent enough, so nothing is returned.
		assertNull(Author.getWorkedByIdForAuthor(77L, person, 30));
	}
}
