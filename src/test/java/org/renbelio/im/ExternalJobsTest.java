/*
 * Exercises the jobs that talk to outside servers by pointing the server at local ones. These are
 * an in-process GreenMail SMTP server and separate Java processes started from stubs/ for Solr and
 * the telligent site, plus a direct JDBC connection to the five9 primary database. setUp() wires
 * them in through tenant-1 rows: mail accounts for profiles 901 and 902, telligent profile 901 and
 * user 1. The tests then address these by profile id. tearDown() stops the mail server and the
 * stub processes and removes ext- items. Each test logs in its own client and checks both the
 * reply status and what the outside server received or stored.
 */
package org.renbelio.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * The jobs that reach outside servers, against their stand-ins: SMTP (GreenMail), Solr (stubs/solr),
 * a Telligent site (stubs/telligent) and the Five9 databases (stubs/five9 on MariaDB).
 */
public class ExternalJobsTest
{
	static GreenMail mail;
	static final List<Process> stubs = new ArrayList<Process>();
	static String telligent;

	@BeforeAll
	static void setUp() throws Exception
	{
		ServerFixture.start();
		// Port 0 lets the mail server take any free port, so the real port is read back after
		// start.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.withConfiguration(GreenMailConfiguration.aConfig().withUser("support@example.com", "support", "secret"));
		mail.start();
		String smtp = "'127.0.0.1', " + mail.getSmtp().getPort() + ", 'support', ";
		// REPLACE lets reruns overwrite the rows. Profile 901 gets the right password and 902 gets
		// 'wrong', which refusedSmtpLoginIsAnError relies on.
		ServerFixture.update("REPLACE INTO mailaccounts (id, tenantId, profileId, smtpHost, smtpPort, smtpusername, smtppassword, replyEmailAddress, deletionTime) VALUES "
				+ "(901, 1, 901, " + smtp + "'secret', 'support@example.com', 0), (902, 1, 902, " + smtp + "'wrong', 'support@example.com', 0)");

		// The Solr stub uses the port the server's configured Solr URL already names, so the
		// server needs no other setting; stub() skips the launch when something answers there.
		URL solr = new URL(StartupProperties.getInstance().getSolrp_URL());
		stub("solr/SolrStub", solr.getPort());
		// The telligent stub gets a free port, which is then written into telligentprofiles for
		// profile 901.
		int port = stub("telligent/TelligentStub", 0);
		telligent = "http://127.0.0.1:" + port + "/";
		ServerFixture.update("REPLACE INTO telligentprofiles (id, siteUrl, groupId, apikey) VALUES (901, ?, '5', 'profile-key')", telligent);
		ServerFixture.update("REPLACE INTO telligentusers (userid, username, userkey) VALUES (1, 'demoagent', 'agent-key')");
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		mail.stop();
		stubs.forEach(Process::destroy);
		ServerFixture.update("DELETE FROM socialitems WHERE id LIKE 'ext-%'");
	}

	/** Starts stubs/<name>.java on the port (a free one for 0), unless something answers there already. */
	static int stub(String name, int port) throws Exception
	{
		// For port 0, a free port is found by opening and at once closing a server socket, and is
		// handed to the child. A nonzero port that already answers is reused, and no process is
		// added.
		if (port == 0)
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
		else if (answers(port))
			return port;
		// Runs the single source file with this JVM's classpath; its output and errors are
		// appended to target/stubs.log.
		stubs.add(new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubs/" + name + ".java", "" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stubs.log"))).start());
		// Checks every 100 ms, up to 300 times (about 30 s). The port is returned even if nothing
		// ever answered.
		for (int i = 0; i < 300 && !answers(port); i++)
			Thread.sleep(100);
		return port;
	}

	static boolean answers(int port)
	{
		// A successful TCP connect is all that counts as answering.
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static String get(String url) throws Exception
	{
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static ServerFixture.Client agent() throws Exception
	{
		ServerFixture.Client client = new ServerFixture.Client();
		client.login();
		return client;
	}

	@Test
	void emailReplySendsTheAttachment() throws Exception
	{
		// The attachment must sit in ftp_path/tenants/1/emailAttachments under the name listed in
		// filenames.
		Path folder = Path.of(StartupProperties.getInstance().getFtp_path(), "tenants", "1", "emailAttachments");
		Files.createDirectories(folder);
		Path file = Files.writeString(folder.resolve("12345_note.txt"), "the note");
		try (ServerFixture.Client client = agent())
		{
			JSONObject reply = client.ask(1104, new JSONObject().put("itemId", "ext-mail-1").put("replyMsg", "Your refund is on its way")
					.put("mediaType", 2000).put("profileId", 901).put("socialItemId", "<1@example.com>").put("submitType", 2)
					.put("authorEmail", "customer@example.com").put("title", "Re: refund").put("filenames", "[\"12345_note.txt\"]"));
			assertEquals(18000, reply.getInt("status"), reply.toString());
			MimeMessage sent = last("customer@example.com");
			assertEquals("Re: refund", sent.getSubject());
			Multipart parts = (Multipart) sent.getContent();
			// The mail's second part is the attachment, and its name has the "12345_" prefix
			// removed.
			assertEquals("note.txt", parts.getBodyPart(1).getFileName());
		}
		finally
		{
			Files.delete(file);
		}
	}

	/** The last message GreenMail received for the address. */
	static MimeMessage last(String address) throws Exception
	{
		MimeMessage found = null;
		// Only the first recipient of each message is compared. Later matches overwrite earlier
		// ones, so the last one received wins.
		for (MimeMessage m : mail.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(address))
				found = m;
		assertTrue(found != null, "no mail to " + address);
		return found;
	}

	@Test
	void newEmailIsSentAndSaved() throws Exception
	{
		try (ServerFixture.Client client = agent())
		{
			JSONObject reply = client.ask(1123, new JSONObject().put("emailBody", "Welcome aboard").put("profileId", 901)
					.put("toAddresses", "new@example.com").put("title", "Welcome"));
			assertEquals(18000, reply.getInt("status"), reply.toString());
			assertEquals("Welcome", last("new@example.com").getSubject());
			String id = reply.getJSONObject("body").getString("itemId");
			// The new mail is also saved as a socialitems row with mediatype 2000.
			assertEquals("2000", ServerFixture.queryOne("SELECT mediatype FROM socialitems WHERE id = ?", id));
		}
	}

	@Test
	void refusedSmtpLoginIsAnError() throws Exception
	{
		try (ServerFixture.Client client = agent())
		{
			// The count is taken first, so the check below proves the refused login sent nothing.
			int before = mail.getReceivedMessages().length;
			JSONObject reply = client.ask(1123, new JSONObject().put("emailBody", "x").put("profileId", 902)
					.put("toAddresses", "refused@example.com").put("title", "Refused"));
			assertEquals(18001, reply.getInt("status"));
			assertEquals(before, mail.getReceivedMessages().length);
		}
	}

	@Test
	void contentSearchFindsTheItem() throws Exception
	{
		// Both rows are written directly. The search then goes through the Solr stub, and the
		// unusual word makes a total of exactly 1 possible.
		ServerFixture.update("REPLACE INTO socialitems (id, tenantId, profileId, title, mediatype, datePublished) VALUES ('ext-search-1', 1, 901, 'Zebrafjord', 2000, 1)");
		ServerFixture.update("REPLACE INTO socialitemsdata (id, tenantId, profileId, creationTime, fullData) VALUES ('ext-search-1', 1, 901, 1, 'About zebrafjord tickets')");
		try (ServerFixture.Client client = agent())
		{
			JSONObject found = client.ask(2300, new JSONObject().put("search", "zebrafjord").put("useSetting", 0)).getJSONObject("body");
			assertEquals(1, found.getInt("total"));
			assertTrue(found.getJSONArray("items").toString().contains("ext-search-1"), found.toString());
			JSONObject none = client.ask(2300, new JSONObject().put("search", "qwxzyvnothing").put("useSetting", 0)).getJSONObject("body");
			assertEquals(0, none.getInt("total"));
			assertEquals(0, none.getJSONArray("items").length());
		}
	}

	@Test
	void telligentPostReplyAndDelete() throws Exception
	{
		// local media type 25000 + n is the tenant's n-th container
		ServerFixture.update("DELETE FROM telligentcontainers WHERE uniqueContainerId = 'ext-forum'");
		int media = 25000 + Integer.parseInt(ServerFixture.queryOne("SELECT COUNT(*) FROM telligentcontainers WHERE tenantId = 1"));
		ServerFixture.update("INSERT INTO telligentcontainers (tenantId, profileId, containerId, containerType, uniqueContainerId) VALUES (1, 901, '911', 'Forums', 'ext-forum')");
		ServerFixture.update("REPLACE INTO directmessages (id, conversationId, tenantId, profileId, userId, type, deletionTime) VALUES ('ext-dm-1', '77', 1, 901, 'demoagent', 1, 0)");
		try (ServerFixture.Client client = agent())
		{
			JSONObject reply = client.ask(1104, new JSONObject().put("itemId", "ext-tel-1").put("replyMsg", "How to reset").put("mediaType", media)
					.put("profileId", 901).put("socialItemId", "ext-tel-1").put("submitType", 1).put("title", "Reset guide"));
			assertEquals(18000, reply.getInt("status"), reply.toString());
			// The stub's thread list for forum 911 must now show the new subject.
			assertTrue(get(telligent + "api.ashx/v2/forums/911/threads.json").contains("\"Subject\":\"Reset guide\""));

			client.ask(2003, new JSONObject().put("msgId", "ext-dm-1").put("replyMsg", "Glad to help"));
			assertTrue(get(telligent + "api.ashx/v2/conversations/77/messages.json").contains("\"Body\":\"Glad to help\""));

			client.ask(2001, new JSONObject().put("msgId", "ext-dm-1"));
			boolean deleted = false;
			// The stub's request log is scanned, and any DELETE of the message's path sets
			// deleted, whatever its position in the log.
			for (Object call : new JSONObject(get(telligent + "requests")).getJSONArray("Items"))
				deleted |= ((JSONObject) call).getString("method").equals("DELETE")
						&& ((JSONObject) call).getString("path").equals("/api.ashx/v2/conversations/77/messages/ext-dm-1.json");
			assertTrue(deleted, "no DELETE of the message");
			// The local row is marked with a deletionTime above 0 as well.
			assertTrue(Long.parseLong(ServerFixture.queryOne("SELECT deletionTime FROM directmessages WHERE id = 'ext-dm-1'")) > 0);
		}
	}

	@Test
	void five9SummaryOnClose() throws Exception
	{
		StartupProperties properties = StartupProperties.getInstance();
		// Connects with the same five9 primary properties the server reads.
		try (Connection five9 = DriverManager.getConnection(properties.getFive9_primary_connection(), properties.getFive9_primary_user(),
				properties.getFive9_primary_password()); Statement statement = five9.createStatement())
		{
			// Loads the schema script one statement at a time: lines starting with -- are removed,
			// the text is split on ';', and blank pieces are skipped.
			for (String sql : Files.readString(new File("stubs/five9/five9.sql").toPath()).replaceAll("(?m)^--.*$", "").split(";"))
				if (!sql.isBlank())
					statement.execute(sql);
			// Clears any summary row from an earlier run, so the lookup below sees only this run's
			// row.
			statement.execute("DELETE FROM account_1_multi_channel_data WHERE session_guid = 'ext-f9-1'");
			long now = System.currentTimeMillis() / 1000;
			// The item started 10 minutes ago, was resolved 1 minute ago and was worked by user 1.
			ServerFixture.update("REPLACE INTO socialitems (id, tenantId, profileId, mediatype, startTime, resDate, workedById, source) VALUES ('ext-f9-1', 1, 901, 2000, ?, ?, 1, 'email')",
					now - 600, now - 60);
			try (ServerFixture.Client client = new ServerFixture.Client())
			{
				// This login sets useVCCBridge to 1 and sends an empty password.
				client.sendAgent(1000, 1, ServerFixture.AGENT, new JSONObject().put("tenantId", "demo").put("username", ServerFixture.AGENT)
						.put("password", "").put("useVCCBridge", 1));
				assertEquals(18000, client.awaitType(1000).getInt("status"));
				// 1101 with isClose 1 and disposition 0 is the close that should write the summary
				// row.
				client.ask(1101, new JSONObject().put("itemId", "ext-f9-1").put("dispositionId", 0).put("isClose", 1).put("mediaType", 2000));
			}
			ResultSet r = statement.executeQuery("SELECT media_type_fk, interaction_type_fk FROM account_1_multi_channel_data WHERE session_guid = 'ext-f9-1'");
			assertTrue(r.next(), "no Five9 summary row");
			assertEquals(3, r.getInt(1));
			assertEquals(33, r.getInt(2));
		}
	}
}
