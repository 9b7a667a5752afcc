/*
 * Drives the four author handlers of AuthorsManagement directly, with no socket, and checks both
 * the JSON they send back and the rows they leave in tenant 1's database. One dynamic proxy plays
 * both the Jetty Session and its RemoteEndpoint. Any text sent through it that contains
 * "msgType":170 is parsed into the static reply field. send() clears that field before each
 * handler call and returns it afterwards. login() runs once before the tests so the demo agent is
 * logged in on that session, and sql() reads or writes through a write connection so assertions
 * see what the handlers stored.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Messages 1700-1703 called as RenbeLioIMSocket calls them, for the demo agent of tenant 1. */
class AuthorsManagementTest
{
	static final String EMAIL = "agent@example.com";
	/**
	 * Shared by all tests and overwritten by every capture, so send() nulls it first; a handler
	 * that sends nothing matching leaves send() returning null.
	 */
	static JSONObject reply;
	static RemoteEndpoint remote = proxy(RemoteEndpoint.class);
	static Session session = proxy(Session.class);

	@BeforeAll
	static void login() throws Exception
	{
		ServerFixture.start();
		assertEquals(ErrorCodes.GENERAL_SUCCESS, Agents.getInstance().loginAgent("demo", EMAIL, "secret", null, session, 0, 0, 0, 0, 0, null, null));
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type)
	{
		// Every interface method called on the proxy lands in this one handler, whatever the
		// interface.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// Only outgoing frames whose text carries a msgType beginning with 170 are kept, so
			// other frames the server pushes to this session do not replace the handler's reply.
			if (m.getName().equals("sendStringByFuture") && ((String) a[0]).contains("\"msgType\":170"))
				reply = new JSONObject((String) a[0]);
			if (m.getName().equals("getRemote"))
				return remote;
			// All other calls get a default chosen by return type: true, 0, 0L, the string "test",
			// an already completed future for future-returning methods such as sendStringByFuture,
			// and null for everything else.
			Class<?> t = m.getReturnType();
			return t == boolean.class ? true : t == int.class ? 0 : t == long.class ? 0L : t == String.class ? "test"
					: t.isAssignableFrom(CompletableFuture.class) ? CompletableFuture.completedFuture(null) : null;
		});
	}

	/**
	 * Builds the header a socket would pass and routes by msgType: 1700, 1701 and 1702 to their
	 * handlers, and any other value to handleAssignAuthor. Tenant 1 and EMAIL are fixed for every
	 * call.
	 */
	static JSONObject send(int msgType, JSONObject body)
	{
		JSONObject header = new JSONObject().put("from", EMAIL).put("msgType", msgType);
		reply = null;
		if (msgType == 1700)
			AuthorsManagement.handleNewAuthorAccount(1L, EMAIL, header, body, session);
		else if (msgType == 1701)
			AuthorsManagement.handleUpdateAuthorAccount(1L, EMAIL, header, body, session);
		else if (msgType == 1702)
			AuthorsManagement.handleUpdateAuthor(1L, EMAIL, header, body, session);
		else
			AuthorsManagement.handleAssignAuthor(1L, EMAIL, header, body, session);
		return reply;
	}

	/**
	 * Runs one prepared statement on tenant 1's write connection, binding each arg as a string
	 * from position 1. A query not starting with uppercase SELECT returns InsertUpdate's result as
	 * text. A select returns the first column of every row followed by ';', so rows "a" and "b"
	 * give "a;b;" and no rows give "". Disconnect runs even when the statement throws.
	 */
	static String sql(String query, String... args) throws Exception
	{
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(1L, TenantAccessManager.WRITE_CONNECTION);
		try
		{
			db.CreatePrepareStatement(query);
			for (int i = 0; i < args.length; i++)
				db.SetField(i + 1, args[i]);
			if (!query.startsWith("SELECT"))
				return String.valueOf(db.InsertUpdate());
			StringBuilder rows = new StringBuilder();
			for (ResultSet r = db.Select(); r.next();)
				rows.append(r.getString(1)).append(';');
			return rows.toString();
		}
		finally
		{
			db.Disconnect();
		}
	}

	static JSONObject author(String id, String name)
	{
		// Body for 1702. Only id and name vary; birthday 86400 is the value the CONCAT check later
		// reads back.
		return new JSONObject().put("itemId", "i1").put("author", new JSONObject().put("id", id).put("name", name).put("firstname", "Zq")
				.put("lastname", "Author").put("email", "zq@example.com").put("gender", 2).put("locale", "en").put("locationName", "Paris")
				.put("bio", "b").put("birthday", 86400L));
	}

	static JSONObject account(String id, String type, String handleName)
	{
		// Body for 1700 and 1701. The type is passed exactly as given, so tests can send
		// lower-case, capitalised and unknown types.
		return new JSONObject().put("authorId", id).put("itemId", "i1").put("account",
				new JSONObject().put("type", type).put("handleName", handleName).put("handleId", "42").put("imageURL", "http://img"));
	}

	@Test
	void authorAndAccountsAreInsertedThenUpdated() throws Exception
	{
		// A fresh id per run keeps these rows apart from ones left by earlier runs.
		String id = UUID.randomUUID().toString();
		assertEquals("Zq One", send(1702, author(id, "Zq One")).getJSONObject("author").getString("name"));
		JSONObject update = author(id, "Zq Two");
		update.getJSONObject("author").put("middleName", "M");
		// A second 1702 with the same id updates the row, so the stored row shows the new name,
		// the added middleName and the unchanged birthday.
		assertEquals(ErrorCodes.GENERAL_SUCCESS, send(1702, update).getInt("status"));
		assertEquals("Zq Two|M|86400;", sql("SELECT CONCAT(name,'|',middleName,'|',birthday) FROM author WHERE id = ?", id));

		// The type is sent lower-case and comes back capitalised.
		assertEquals("Twitter", send(1700, account(id, "twitter", "zq")).getString("type"));
		send(1701, account(id, "Twitter", "zq2"));
		// After the 1701 the row holds handleId 42 in user and the new handleName zq2 in fullname.
		assertEquals("Twitter|42|zq2;", sql("SELECT CONCAT(type,'|',user,'|',fullname) FROM authoraccounts WHERE id = ?", id));
		assertEquals(ErrorCodes.GENERAL_ERROR, send(1700, account(id, "fax", "zq")).getInt("status"));
		// The count is still 1: the rejected type added no row, and the update changed the
		// existing row in place.
		assertEquals("1;", sql("SELECT count(*) FROM authoraccounts WHERE id = ?", id));
	}

	@Test
	void mergeMovesItemsAndAccountsToFirstAuthor() throws Exception
	{
		String id1 = UUID.randomUUID().toString(), id2 = UUID.randomUUID().toString(), item = UUID.randomUUID().toString();
		send(1702, author(id1, "Zq One"));
		send(1702, author(id2, "Zq Two"));
		send(1700, account(id2, "Facebook", "zq"));
		// Written straight to socialitems so the merge has an item of the second author to move;
		// the finally block removes it.
		sql("INSERT INTO socialitems (id, tenantId, personId, wasResponded) VALUES (?, 1, ?, 1)", item, id2);
		try
		{
			JSONObject body = new JSONObject().put("authorId1", id1).put("authorId2", id2).put("itemId", item);
			JSONObject merged = send(1703, body);
			assertEquals(id2, merged.getString("previousAuthorId"));
			assertEquals("Facebook", merged.getJSONObject("author").getJSONArray("accounts").getJSONObject(0).getString("type"));
			assertEquals(id1 + ";", sql("SELECT personId FROM socialitems WHERE id = ?", item));
			// The merged-away author stays in the table with deletionTime set above 0.
			assertEquals("1;", sql("SELECT count(*) FROM author WHERE id = ? AND deletionTime > 0", id2));
			// body.put changes the same object, so this call names the item id as authorId1, which
			// is no author, and the handler answers GENERAL_ERROR.
			assertEquals(ErrorCodes.GENERAL_ERROR, send(1703, body.put("authorId1", item)).getInt("status"));
		}
		finally
		{
			sql("DELETE FROM socialitems WHERE id = ?", item);
		}
	}
}
