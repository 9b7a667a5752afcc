/*
 * Logs in, opens an 18004 chat naming the demo agent, and checks the stored item and that the chat
 * search lists it. The finally block removes the author, the item rows and the
 * agentchatinteractions row even when an assertion fails.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** 18004 opens an agent chat: a 1010 item worked by the opener, open for each agent. */
public class AgentToAgentChatTest
{
	@Test
	public void openChatIsAnAgentChatItem() throws Exception
	{
		try (ServerFixture.Client client = new ServerFixture.Client())
		{
			client.login();
			JSONObject reply = client.ask(18004, new JSONObject().put("username", ServerFixture.AGENT));
			assertEquals(ErrorCodes.GENERAL_SUCCESS, reply.getInt("status"));
			String id = reply.getString("id");
			try
			{
				assertEquals("1010 1", ServerFixture.queryOne("SELECT CONCAT_WS(' ',mediatype,workedById) FROM socialitems WHERE id = ?", id));
				assertTrue(InteractionSearch.getChatInteractions(1L, 1L).contains(id));
			}
			finally
			{
				// The author goes first, while the socialitems row that names it still exists.
				ServerFixture.update("DELETE FROM author WHERE id = (SELECT personId FROM socialitems WHERE id = ?)", id);
				for (String table : new String[] { "socialitems", "socialitemsdata", "chatitems" })
					ServerFixture.update("DELETE FROM " + table + " WHERE id = ?", id);
				ServerFixture.update("DELETE FROM agentchatinteractions WHERE chatId = ?", id);
			}
		}
	}
}
