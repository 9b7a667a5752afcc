/*
 * Logs one agent in and inserts a throwaway social item that the author and topic frames refer to.
 * Each test sends one frame through ask and checks both the reply and the rows written. Ids start
 * with p9 plus a random UUID so runs do not clash, and close deletes by that prefix. The search
 * tests read fixed demo rows.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Author jobs (1612, 1700-1703) and topic jobs (1609-1611, 1707) of a logged-in agent. */
public class AuthorTopicJobsTest
{
	static ServerFixture.Client agent;
	/**
	 * Random per run; inserted in login and deleted in close.
	 */
	static String item = "p9-item-" + UUID.randomUUID();

	@BeforeAll
	static void login() throws Exception
	{
		agent = new ServerFixture.Client();
		agent.login();
		ServerFixture.update("INSERT INTO socialitems (id, tenantId, profileId, mediatype) VALUES (?, 1, 300, 24)", item);
	}

	@AfterAll
	static void close() throws Exception
	{
		ServerFixture.update("DELETE FROM socialitems WHERE id = ?", item);
		// The prefix deletes also cover authors, accounts and topics whose ids the tests do not
		// keep.
		ServerFixture.update("DELETE FROM author WHERE id LIKE 'p9-%'");
		ServerFixture.update("DELETE FROM authoraccounts WHERE id LIKE 'p9-%'");
		ServerFixture.update("DELETE FROM topics WHERE topicName LIKE 'p9 %'");
		agent.close();
	}

	/**
	 * name must contain a space: its first word becomes firstname and its second lastname, and
	 * with no space split(" ")[1] throws.
	 */
	static JSONObject author(String id, String name)
	{
		return new JSONObject().put("id", id).put("name", name).put("firstname", name.split(" ")[0]).put("lastname", name.split(" ")[1])
				.put("email", "p9@example.net").put("gender", 1).put("locale", "en").put("locationName", "Lyon").put("bio", "b").put("birthday", 0);
	}

	/**
	 * The type is sent as lowercase twitter; the assertions expect it stored and returned as
	 * Twitter.
	 */
	static JSONObject account(String id, String handle)
	{
		return new JSONObject().put("itemId", item).put("authorId", id)
				.put("account", new JSONObject().put("type", "twitter").put("handleId", handle).put("handleName", "@" + handle).put("imageURL", "i"));
	}

	@Test
	public void updateAuthorCreatesANewAuthor() throws Exception
	{
		String id = "p9-" + UUID.randomUUID();
		// 1702 with an unknown id creates the author.
		JSONObject reply = agent.ask(1702, new JSONObject().put("itemId", item).put("author", author(id, "Pia Nine")));
		assertEquals(ErrorCodes.GENERAL_SUCCESS, reply.getInt("status"));
		assertEquals("Pia", reply.getJSONObject("author").getString("firstname"));
		assertEquals("Lyon", ServerFixture.queryOne("SELECT locationName FROM author WHERE id = ? AND tenantId = 1", id));
	}

	@Test
	public void accountIsAddedThenUpdated() throws Exception
	{
		String id = "p9-" + UUID.randomUUID();
		assertEquals(ErrorCodes.GENERAL_SUCCESS, agent.ask(1700, account(id, "pia9")).getInt("status"));
		assertEquals("@pia9", ServerFixture.queryOne("SELECT fullname FROM authoraccounts WHERE id = ? AND type = 'Twitter'", id));
		// 1701 replaces the account: GROUP_CONCAT shows only the new handle, so the old row does
		// not remain beside it.
		JSONObject reply = agent.ask(1701, account(id, "pia99"));
		assertEquals("Twitter", reply.getString("type"));
		assertEquals("@pia99", ServerFixture.queryOne("SELECT GROUP_CONCAT(fullname) FROM authoraccounts WHERE id = ?", id));
	}

	@Test
	public void mergeMovesAccountsAndDeletesTheSecondAuthor() throws Exception
	{
		String one = "p9-" + UUID.randomUUID(), two = "p9-" + UUID.randomUUID();
		agent.ask(1702, new JSONObject().put("itemId", item).put("author", author(one, "Ann One")));
		agent.ask(1702, new JSONObject().put("itemId", item).put("author", author(two, "Ann Two")));
		agent.ask(1700, account(two, "ann2"));
		// Merging two into one: the reply names two as previousAuthorId, one now carries two's
		// account, and two gets a non-zero deletionTime.
		JSONObject reply = agent.ask(1703, new JSONObject().put("authorId1", one).put("authorId2", two).put("itemId", item));
		assertEquals(two, reply.getString("previousAuthorId"));
		assertEquals("ann2", reply.getJSONObject("author").getJSONArray("accounts").getJSONObject(0).getString("handleId"));
		assertNotEquals("0", ServerFixture.queryOne("SELECT deletionTime FROM author WHERE id = ?", two));
	}

	@Test
	public void searchAuthorReturnsAccountsAndTopics() throws Exception
	{
		// The expression matches the demo author, who has one account and two topics.
		JSONArray found = agent.ask(1612, new JSONObject().put("regEx", "Dana De").put("itemId", item)).getJSONArray("body");
		JSONObject dana = found.getJSONObject(0);
		assertEquals("demo-author-0000-0000-0000-000000000400", dana.getString("id"));
		assertEquals("@danademo", dana.getJSONArray("accounts").getJSONObject(0).getString("handleName"));
		assertEquals(2, dana.getJSONArray("topics").length());
	}

	@Test
	public void createTopicLinksTheItemAndFindsAnExistingTopic() throws Exception
	{
		String name = "p9 topic " + UUID.randomUUID();
		// The first 1609 creates the topic (exist 0) and sets it as the item's topicThreadId. The
		// same name again returns exist 1 and the same topicId.
		JSONObject created = agent.ask(1609, new JSONObject().put("topic", name).put("itemId", item));
		assertEquals(0, created.getInt("exist"));
		String topicId = created.getString("topicId");
		assertEquals(name, ServerFixture.queryOne("SELECT topicName FROM topics WHERE topicId = ? AND tenantId = 1", topicId));
		assertEquals(topicId, ServerFixture.queryOne("SELECT topicThreadId FROM socialitems WHERE id = ?", item));
		JSONObject again = agent.ask(1609, new JSONObject().put("topic", name).put("itemId", item));
		assertEquals(1, again.getInt("exist"));
		assertEquals(topicId, again.getString("topicId"));
	}

	@Test
	public void assignTopicSetsTheItemsTopic() throws Exception
	{
		// 1610 sets the given topic on the item.
		JSONObject reply = agent.ask(1610, new JSONObject().put("topicId", "demo-topic-401").put("itemId", item).put("topic", "Delivery delays"));
		assertEquals(ErrorCodes.GENERAL_SUCCESS, reply.getInt("status"));
		assertEquals("demo-topic-401", ServerFixture.queryOne("SELECT topicThreadId FROM socialitems WHERE id = ?", item));
	}

	@Test
	public void searchTopicMatchesTheExpression() throws Exception
	{
		// The ^ anchor ties the match to the start of the name, so only one demo topic matches.
		JSONArray found = agent.ask(1611, new JSONObject().put("regEx", "^Billing q").put("itemId", item)).getJSONArray("searchResult");
		assertEquals(1, found.length());
		assertEquals("demo-topic-400", found.getJSONObject(0).getString("topicId"));
	}

	@Test
	public void renameTopicStoresTheNewName() throws Exception
	{
		String topicId = "p9-topic-" + UUID.randomUUID();
		// Inserted directly so that 1707 renames an existing topic; exist is 0 because the new
		// name is unused.
		ServerFixture.update("INSERT INTO topics (topicId, tenantId, topicName) VALUES (?, 1, 'p9 old')", topicId);
		String name = "p9 new " + UUID.randomUUID();
		JSONObject reply = agent.ask(1707, new JSONObject().put("topicId", topicId).put("topic", name).put("itemId", item));
		assertEquals(0, reply.getInt("exist"));
		assertEquals(name, ServerFixture.queryOne("SELECT topicName FROM topics WHERE topicId = ?", topicId));
	}
}
