/*
 * Starts the social stub as a separate JVM on a free port and routes this JVM's HTTPS traffic
 * through it, with only the stub's certificate trusted. It then seeds profiles, authors and
 * pending rows, logs in two agents and starts the three social threads. Each test waits, through
 * until, for the threads' effects in the database or in the stub's sent list. The stub process and
 * both clients are static: all tests share them and stop closes them, so test order can change
 * what is already stored.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Facebook and Twitter jobs (DirectFacebookThread, TwitterDirectMsgThread, SocialRelationsThread,
 * 1104 replies) against the social stand-in (stubs/social), started here as a child process. Profiles
 * 122 (Facebook page) and 124 (Twitter) hold the stand-in's tokens; 121 and 123 hold tokens it refuses.
 * Facebook chat needs the JVM option -Djdk.net.hosts.file=stubs/social/hosts.
 */
public class SocialJobsTest
{
	/**
	 * STICKY is user row 125, inserted in start; ALICE and CAROL are the authoraccounts ids of
	 * Facebook user 7001 and Twitter user 900201.
	 */
	static final String STICKY = "social@example.com", ALICE = "00000000-0000-0000-0000-000000007001", CAROL = "00000000-0000-0000-0000-000000900201";
	static Process stub;
	static int port;
	static ServerFixture.Client agent, sticky;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; the socket is closed at once so the stub can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// The stub runs as a single source file on this JVM's classpath, which brings org.json.
		// Its output goes to target/social-stub.log, which the tests read for the status codes
		// returned to refused tokens.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "stubs/social/SocialStub.java",
				"stubs/social/data.json", "" + port).redirectErrorStream(true).redirectOutput(new File("target/social-stub.log")).start();
		// stub returns null while the connection is refused, so this waits up to 30 s for the stub
		// to listen.
		until(() -> stub("/_stub/sent", null) != null);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + port);
		// The stub writes the trust store during its first start, before it listens, so the file
		// exists once the wait above has passed.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(new FileInputStream(System.getProperty("java.io.tmpdir") + "/social-stub/truststore.p12"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// From here on, every HttpsURLConnection in this JVM trusts only the stub's certificate,
		// which names the Facebook and Twitter API hosts.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		// Profiles 121 and 122 differ only in token and fbUserId, and 123 and 124 only in token,
		// so each poll meets one refused token beside a working one. The deletes run before the
		// inserts so rows from an earlier run are not counted twice.
		for (String sql : new String[] {
				"INSERT IGNORE INTO profiles (id, tenantId) VALUES (121, 1), (122, 1), (123, 1), (124, 1)",
				"UPDATE profiles SET fanpageEnabled = 1, fbFanPageAccessToken = IF(id = 121, 'fb-refused-token', 'fb-page-token-demo'), fbHandleName = 'renbeliodemo', fbUserId = IF(id = 121, '100299', '100200'), "
						+ "facebookFanPageDirectMessages = 1, fbLastCheck = 0, fbLastComment = 0, fbLastDirectMessage = 0, ASenable = 1, loadSocialIn90 = 0, deletionTime = 0 WHERE id IN (121, 122)",
				"UPDATE profiles SET enableTwitter = 1, twitterAccessToken = IF(id = 123, 'tw-refused-token', 'tw-token-demo'), twitterAccessTokenSecrect = 's', loadSocialIn90 = 0 WHERE id IN (123, 124)",
				"DELETE FROM socialitemsdata WHERE profileId BETWEEN 121 AND 124",
				"DELETE FROM socialitems WHERE profileId BETWEEN 121 AND 124 OR id = 'social-test-sticky'",
				"DELETE FROM fbrealtimeupdates WHERE fbUserId = '100200'",
				"DELETE FROM socialitemsreplies WHERE parentId = 'social-test-reply'",
				"DELETE author FROM author JOIN authoraccounts ON author.id = authoraccounts.id WHERE user IN ('7001', '7002', '900201', 'carol_tw')",
				"DELETE FROM authoraccounts WHERE user IN ('7001', '7002', '900201', 'carol_tw')",
				"INSERT INTO fbrealtimeupdates (commentId, fbUserId, status) VALUES ('777_9002', '100200', 0)",
				"INSERT IGNORE INTO users (id, tenantId, email, password, role, maxSocial, socialEnabled, deletionTime) VALUES (125, 1, 'social@example.com', 'secret', 1, 3, 1, 0)",
				"REPLACE INTO usersfilter (id, dispositions, clusters, profiles, spams, priorities, sentiments, socialACDtype, deletionTime) VALUES (125, '[]', '[]', '[]', '[]', '[]', '[]', 1, 0)",
				// Alice (7001) was last worked by social@example.com: her next post is offered to that agent
				"INSERT INTO authoraccounts (id, tenantId, type, user, fullname) VALUES ('" + ALICE + "', 1, 'Facebook', '7001', 'Alice'), ('" + CAROL + "', 1, 'Twitter', '900201', 'carol_tw')",
				"INSERT INTO socialitems (id, tenantId, personId, workedById, assignedTime) VALUES ('social-test-sticky', 1, '" + ALICE + "', 125, UNIX_TIMESTAMP() - 60)",
				"INSERT INTO socialitems (id, tenantId, profileId, socialItemId) VALUES ('social-test-dm', 1, 124, '880002')" })
			ServerFixture.update(sql);
		// Comment 777_9002 matches the fbrealtimeupdates row just inserted, and direct message
		// 880002 matches the socialitems row stored above. org.json reads the single-quoted text,
		// and stub re-serialises it before sending.
		stub("/_stub/add", "{'facebook':{'comments':[{'id':'777_9002','post':'100200_777','from':'7002','message':'Realtime comment'}]},"
				+ "'twitter':{'direct_messages':[{'id':880002,'from':'carol_tw','to':'renbeliodemo','text':'Stored before'}]}}");
		agent = new ServerFixture.Client();
		agent.login();
		sticky = new ServerFixture.Client();
		sticky.sendAgent(1000, 1, STICKY, new JSONObject().put("tenantId", "demo").put("username", STICKY).put("password", "secret"));
		assertEquals(ErrorCodes.GENERAL_SUCCESS, sticky.awaitType(1000).getInt("status"));
		// Only a thread still in state NEW is started, because starting a Thread twice throws
		// IllegalThreadStateException.
		for (Thread t : new Thread[] { DirectFacebookThread.getInstance(), TwitterDirectMsgThread.getInstance(), SocialRelationsThread.getInstance() })
			if (t.getState() == Thread.State.NEW)
				t.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		agent.close();
		sticky.close();
		stub.destroy();
	}

	@Test
	public void facebookPollMakesItemsOffersStickyOnesAndLoadsAuthors() throws Exception
	{
		// Waits up to 30 s for three items of profile 122, one of them the realtime comment seeded
		// in start.
		until(() -> item("m_mid.1001.1") != null && item("501_9001") != null && item("777_9002") != null);
		// The stub prints each request's path and status; 400 is the Graph error it returns for
		// the unknown token of profile 121.
		assertTrue(Files.readString(Path.of("target/social-stub.log")).contains("/renbeliodemo/feed -> 400"), "the refused Facebook token was tried");
		assertTrue(ServerFixture.queryOne("SELECT attachments FROM facebookattachments WHERE id = ?", item("m_mid.1001.1")).contains("address.png"));
		assertEquals("Hello, I need to change my delivery address.", ServerFixture.queryOne("SELECT fullData FROM socialitemsdata WHERE id = ?", item("m_mid.1001.1")));
		assertEquals("7002", ServerFixture.queryOne("SELECT authorId FROM socialitems WHERE id = ?", item("m_mid.1001.1")));
		// Alice's post: saved unassigned and offered to the agent who worked her last item
		JSONObject offer = sticky.awaitType(19500);
		assertNotNull(offer);
		// Post 100200_501 is stored with ALICE as person but with no worker, so the 19500 frame
		// above is an offer to the sticky agent and not an assignment.
		assertEquals(ALICE, ServerFixture.queryOne("SELECT personId FROM socialitems WHERE id = ?", item("100200_501")));
		assertEquals("0", ServerFixture.queryOne("SELECT workedById FROM socialitems WHERE id = ?", item("100200_501")));
		until(() -> ServerFixture.queryOne("SELECT author.name FROM author JOIN authoraccounts ON author.id = authoraccounts.id AND user = '7002' AND type = 'Facebook'") != null);
		assertEquals("Bob Sample", ServerFixture.queryOne("SELECT author.name FROM author JOIN authoraccounts ON author.id = authoraccounts.id AND user = '7002'"));

		// a post and a message put into the stand-in reach the (cherry-picking) agent's item list; the stored message is not read again
		stub("/_stub/add", "{'facebook':{'posts':[{'id':'100200_502','to':'100200','from':'7002','message':'Where is my refund?'}],"
				+ "'conversations':[{'id':'t_mid.1001','page':'100200','messages':[{'id':'m_mid.1001.2','from':'7002','message':'Any news?'}]}]}}");
		// The stub stamps added entries with the current second, so this pause places them at
		// least a second after anything polled before the interrupt.
		Thread.sleep(1100);
		DirectFacebookThread.getInstance().interrupt();
		until(() -> item("100200_502") != null && item("m_mid.1001.2") != null);
		// The first message still has only one row, so polling the conversation again did not
		// store it a second time.
		assertEquals("1", ServerFixture.queryOne("SELECT count(*) FROM socialitems WHERE socialItemId = 'm_mid.1001.1' AND profileId = 122"));
		ServerFixture.update("UPDATE socialitems SET startTime = startTime - 60 WHERE profileId = 122"); // the queue shows items 45 s after they arrive
		sticky.sendAgent(1100, 1, STICKY, new JSONObject().put("startId", 0).put("stopId", 200));
		JSONArray items = sticky.awaitType(1100).getJSONObject("body").getJSONArray("items");
		assertTrue(items.toString().contains(item("100200_502")) && items.toString().contains(item("m_mid.1001.2")), items.toString());
	}

	@Test
	public void twitterPollMakesItemsOfNewDirectMessagesOnly() throws Exception
	{
		until(() -> ServerFixture.queryOne("SELECT id FROM socialitems WHERE socialItemId = '880001' AND profileId = 124") != null);
		assertTrue(Files.readString(Path.of("target/social-stub.log")).contains("/direct_messages.json -> 401"), "the refused Twitter token was tried");
		assertEquals("Twitter Direct", ServerFixture.queryOne("SELECT source FROM socialitems WHERE socialItemId = '880001'"));
		// start stored 880002 and the stub lists it again; a count of 1 means the poll skipped it.
		assertEquals("1", ServerFixture.queryOne("SELECT count(*) FROM socialitems WHERE socialItemId = '880002'"));
		until(() -> ServerFixture.queryOne("SELECT author.name FROM author JOIN authoraccounts ON author.id = authoraccounts.id AND user = '900201' AND type = 'Twitter'") != null);
		assertEquals("Carol Tweeter", ServerFixture.queryOne("SELECT author.name FROM author JOIN authoraccounts ON author.id = authoraccounts.id AND user = '900201'"));
	}

	@Test
	public void socialRelationsLoadAuthorsAndFollow() throws Exception
	{
		// Each 1605 reply is picked out as the frame that carries an account object, so other 1605
		// frames are skipped; Facebook goes through profile 122 and Twitter through 124.
		for (String url : new String[] { "https://www.facebook.com/7001", "https://twitter.com/carol_tw" })
		{
			boolean twitter = url.contains("twitter");
			agent.sendAgent(1605, 1, ServerFixture.AGENT, new JSONObject().put("itemId", url).put("url", url).put("profileId", twitter ? 124 : 122).put("authorId", twitter ? CAROL : ALICE));
			JSONObject loaded = agent.await(m -> m.optInt("msgType") == 1605 && m.has("account"));
			assertEquals(twitter ? "carol_tw" : "Alice Example", loaded.getJSONObject("account").getString("handleName"));
		}
		assertEquals("Alice Example", ServerFixture.queryOne("SELECT fullname FROM authoraccounts WHERE id = ? AND type = 'Facebook'", ALICE));

		// One body serves both requests: 1614 asks for the relation with CAROL, then put adds the
		// follow fields to the same object for 2200.
		JSONObject ask = new JSONObject().put("itemId", "i").put("profileId", 124).put("authorId", CAROL).put("type", "Twitter").put("accountHandleId", "900201");
		agent.sendAgent(1614, 1, ServerFixture.AGENT, ask);
		assertNotNull(agent.await(m -> m.optInt("msgType") == 1614 && m.getInt("relation") == 2));
		JSONObject follow = agent.ask(2200, ask.put("mediaType", 24).put("authorHandle", "900201").put("authorUserId", "carol_tw"));
		assertEquals(1, follow.getInt("relation"));
		assertTrue(sent("follow", "carol_tw") != null);
		assertNotNull(agent.await(m -> m.optInt("msgType") == 1614 && m.getInt("relation") == 3));
		assertEquals("3", ServerFixture.queryOne("SELECT relation FROM authoraccounts WHERE id = ? AND type = 'Twitter'", CAROL));
	}

	@Test
	public void repliesReachTheSocialNetworks() throws Exception
	{
		// The hosts file maps the Facebook chat host to loopback so the server's XMPP client
		// reaches the stub's port 5222.
		assertTrue(InetAddress.getByName("chat.facebook.com").isLoopbackAddress(), "Facebook chat needs -Djdk.net.hosts.file=stubs/social/hosts");
		// Each row holds mediaType, submitType, url, the kind the stub records and the target it
		// must record. A mediaType below 24 or equal to 47 replies through profile 122, and the
		// rest through 124. E.g. row {7, 2, .../100200_501} should post a comment to 501, which
		// the stub's post lookup matches by the _501 suffix.
		Object[][] replies = { { 7, 1, "https://www.facebook.com/permalink.php?story_fbid=501&id=100200", "feed", "100200" }, { 7, 2, "http://facebook.com/100200_501", "comments", "501" },
				{ 47, 2, "", "messages", "t_mid.1001" }, { 47, 3, "", "chat", "7001" },
				{ 24, 2, "https://twitter.com/carol_tw/status/555", "tweet", "555" }, { 31, 3, "https://twitter.com/carol_tw", "direct_message", "carol_tw" } };
		for (Object[] r : replies)
		{
			// nanoTime makes each text unique, so sent finds this reply's record and not one from
			// an earlier row.
			String text = "Reply " + r[3] + " " + System.nanoTime();
			agent.sendAgent(1104, 1, ServerFixture.AGENT, new JSONObject().put("itemId", "social-test-reply").put("replyMsg", text).put("mediaType", r[0])
					.put("profileId", (int) r[0] < 24 || (int) r[0] == 47 ? 122 : 124).put("socialItemId", "m_mid.1001.1").put("submitType", r[1])
					.put("url", r[2]).put("parentId", "1001").put("authorId", ALICE));
			JSONObject reply = agent.awaitType(1104);
			reply = reply != null ? reply : agent.awaitType(1104); // Facebook chat keeps its connection 10 s
			assertEquals(ErrorCodes.GENERAL_SUCCESS, reply.getInt("status"), reply.toString());
			JSONObject out = sent((String) r[3], text);
			assertNotNull(out, text);
			assertEquals(r[4], out.getString("to"), out.toString());
		}
		assertEquals("1", ServerFixture.queryOne("SELECT count(*) > 0 FROM socialitemsreplies WHERE parentId = 'social-test-reply'"));
	}

	/** The stand-in's record of the first thing sent of this kind whose text or target matches. */
	static JSONObject sent(String kind, String match) throws Exception
	{
		// match is a substring test on the record's whole JSON, so it can also hit fields other
		// than message and to.
		for (Object o : new JSONObject(stub("/_stub/sent", null)).getJSONArray("sent"))
			if (((JSONObject) o).getString("kind").equals(kind) && o.toString().contains(match))
				return (JSONObject) o;
		return null;
	}

	static String item(String socialItemId) throws Exception
	{
		return ServerFixture.queryOne("SELECT id FROM socialitems WHERE socialItemId = ? AND profileId = 122", socialItemId);
	}

	static String stub(String path, String body) throws Exception
	{
		try
		{
			// NO_PROXY keeps this request off any proxy setting. The stub's proxy port passes
			// every request that is not CONNECT to its plain HTTP server, which serves /_stub/.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY);
			// Writing a body makes HttpURLConnection send a POST; without a body the request is a
			// GET.
			if (body != null)
			{
				c.setDoOutput(true);
				c.getOutputStream().write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (java.io.IOException e)
		{
			// Any IO failure, such as a refused connection during startup, gives null, and the
			// wait in start relies on that.
			return null;
		}
	}

	static void until(Callable<Boolean> done) throws Exception
	{
		// Checks up to 300 times, 100 ms apart, for about 30 s in all. done is called once more at
		// the end, so a late success still passes and a failure shows up as an assertion.
		for (int i = 0; i < 300 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}
}
