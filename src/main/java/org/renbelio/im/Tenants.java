/*
 * Reads and updates tenant-scoped rows about users, groups, authors, social items, notes,
 * attributes, media types and wallboard counters, and turns them into JSON arrays, maps or single
 * values. Most database methods follow one pattern: load the MySQL driver class, get a read, write
 * or report ODBCAccess for the tenant from TenantAccessManager, prepare a statement, bind fields
 * by 1-based index in placeholder order, walk the ResultSet, and release the access in a finally
 * block. Most failures are logged and turned into a sentinel return (null, an empty or partly
 * filled collection, -1 or "Unknown") rather than thrown. Some methods feed others: getUsers
 * resolves its tenant through getTenantId, updateAuthorSpamScore chains two counts into a write,
 * searchAuthors wraps searchAuthorsWithTopics, getWallboardTotals appends group entries, and
 * several wallboard methods merge a second 24-hour query into the map built by the first.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.AgentData;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.authorManager.AuthorManager;
import com.sococare.data.GroupManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so each call takes and releases its own database access
 * and no state is shared between calls.
 */
public class Tenants
{
	/**
	 * Returns the tenant's active users as a JSON array of Agent objects with their group lists
	 * attached, or null if the driver cannot load, the name matches no tenant, no read access is
	 * available or the query fails. The numeric id picks the connection, while the SQL itself
	 * filters by tenant name through the join with tenants.
	 */
	public static JSONArray getUsers (String tenantName)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("Tenant[%s]:  getUsers", tenantName);

		try
		{
			// Loading the driver class by name registers it with JDBC's DriverManager; the same
			// step comes before the queries of most methods here, each with its own failure value.
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Tenant[%s]:  loadAssistance - EXCEPTION drive name", tenantName);
			return null;
		}
		// Resolved first because TenantAccessManager picks the connection by numeric id;
		// getTenantId takes and releases its own access before this method takes one.
		Long 	tenantId = Tenants.getTenantId(tenantName);

		if (tenantId == null)
		{
			log.error("Tenant[%s]:  Invalid tenant name", tenantName);
			return null;
		}

		// A null access returns before the try, so the finally below never runs against a null
		// access.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{
			// Only live users (deletionTime 0) with at least one of the chat, email or social
			// flags set are returned.
			odbcAccess.CreatePrepareStatement("SELECT users.id,users.email,fname,lname,tenantId,role,URLimage,five9userId " +
					" FROM users,tenants " +
					" WHERE tenants.name = ? AND tenants.id = users.tenantId " +
					" AND users.deletionTime = 0  " +
					" AND (users.chatEnabled = 1 OR users.emailEnabled = 1 OR users.socialEnabled = 1) ");

			// Placeholder 1 is the tenant name, matched through the join on tenants.name.
			odbcAccess.SetField(1, tenantName);

			ResultSet r = odbcAccess.Select();
			// Keyed by user id so the group lists fetched next can be attached by id; a repeated
			// id would keep only the last row's Agent.
			Map<Long,Agent> lvMapOfAgents = new HashMap<Long,Agent>();

			while (r.next())
			{
				// Each column is copied into the Agent; per JDBC, getLong and getInt yield 0 for a
				// SQL NULL, so a missing id column value reads as 0.
				Agent lvAgent = new Agent(r.getString("email"));
				lvAgent.setId(r.getLong("id"));
				lvAgent.setEmail(r.getString("email"));
				lvAgent.setFname(r.getString("fname"));
				lvAgent.setLname(r.getString("lname"));
				lvAgent.setTenantId(r.getLong("tenantId"));
				lvAgent.setRole(r.getInt("role"));
				lvAgent.setURLimage(r.getString("URLimage"));
				lvAgent.setFive9UserId(r.getLong("five9userId"));

				lvMapOfAgents.put(lvAgent.getId(), lvAgent);
			}

			// GroupManager returns user id to list of group ids for the tenant; a null result
			// leaves every agent without a group list.
			Map<Long,List<Long>>	lvMapOfUserGroups = GroupManager.getUsersGroups(tenantId);


			if (lvMapOfUserGroups != null)
			{
				for (Entry<Long,List<Long>> lvMapOfUserGroupsEntry : lvMapOfUserGroups.entrySet())
				{
					Agent 	 lvAgent = lvMapOfAgents.get(lvMapOfUserGroupsEntry.getKey());

					// Memberships of users filtered out above (deleted, or with no channel
					// enabled) have no agent and are skipped.
					if (lvAgent == null) continue;

					lvAgent.setListOfGroups(lvMapOfUserGroupsEntry.getValue());
				}

			}

			JSONArray lvJsonArray = new JSONArray();

			// The array follows HashMap iteration order, so callers get no ordering by id or name.
			for(Entry<Long,Agent> lvCurrentAgentEntry: lvMapOfAgents.entrySet())
			{
				lvJsonArray.put(lvCurrentAgentEntry.getValue().toJSON());
			}

			return lvJsonArray;
		}
		catch (Exception e)
		{
			log.exception(e, "Tenant[%s]:  loadAssistance - EXCEPTION select", tenantName);
			return null;
		}
		finally
		{
			// Runs after every path through the try, including both returns, so the access is
			// released once per call.
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Looks up the given user ids within one tenant and returns their profile fields as Agent
	 * JSON. Returns null when an argument is null, an element of users cannot be read as a number,
	 * the driver is missing, no access is available or the query fails. Unlike getUsers it
	 * attaches no groups and does not check the channel flags.
	 */
	public static JSONArray getUsersStatus (Long tenantId, JSONArray users)
	{
		LoggerI  log = Log5jImp.getInstance();

		if (tenantId == null || users == null)
		{
			log.error("getUsersStatus:: Invalid parameters");
			return null;
		}

		// tenantId is known to be non-null here, so toString is safe to call for the log line.
		log.debug("Tenant[%s]:  getUsersStatus",tenantId.toString());

		// The list starts with one fixed entry so an empty users array still yields a well-formed
		// IN list, e.g. users [12, 40] gives "( -1000, 12, 40 )" and [] gives "( -1000 )".
		String lvInUsers = "( -1000";

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
			for (int i =0;i<users.length(); i++)
			{
				// JSONArray.getLong throws for an element that cannot be read as a number, and the
				// second catch turns that into a null result before any access is taken.
				lvInUsers += ", " + users.getLong(i);
			}
			lvInUsers += " )";
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Tenant[%s]:  getUsersStatus - EXCEPTION drive name", tenantId.toString());
			return null;
		}
		catch (Exception e)
		{
			log.exception(e, "Tenant[%s]:  getUsersStatus - EXCEPTION parsing users", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{
			// The id list is appended as SQL text, so only the tenant id is a bound parameter, at
			// index 1.
			odbcAccess.CreatePrepareStatement("SELECT id,email,fname,lname,tenantId,role,URLimage " +
					"FROM users " +
					"WHERE tenantId =?  " +
					"AND deletionTime = 0 AND  id in " + lvInUsers);

			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			Map<Long,Agent> lvMapOfAgents = new HashMap<Long,Agent>();

			JSONArray lvJsonArray = new JSONArray();

			while (r.next())
			{
				Agent lvAgent = new Agent(r.getString("email"));
				lvAgent.setId(r.getLong("id"));
				lvAgent.setEmail(r.getString("email"));
				lvAgent.setFname(r.getString("fname"));
				lvAgent.setLname(r.getString("lname"));
				lvAgent.setTenantId(r.getLong("tenantId"));
				lvAgent.setRole(r.getInt("role"));
				lvAgent.setURLimage(r.getString("URLimage"));

				// Rows go straight into the array, so their order is whatever the database
				// returns.
				lvJsonArray.put(lvAgent.toJSON());
			}

			return lvJsonArray;
		}
		catch (Exception e)
		{
			log.exception(e, "Tenant[%s]:  getUsersStatus - EXCEPTION select", tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

	}

	/**
	 * Maps a tenant name to its id, returning null when the driver is missing, no access is
	 * available, no row matches or the query fails.
	 */
	public static Long getTenantId(String tenantName)
	{
		LoggerI  log = Log5jImp.getInstance();
		log.debug("Tenant[%s]:  getTenantId", tenantName);
		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Tenant[%s]:  loadAssistance - EXCEPTION drive name", tenantName);
			return null;
		}

		// -1 is passed in place of a tenant id because the id is what this lookup is trying to
		// find.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) return null;

		try
		{
			odbcAccess.CreatePrepareStatement("SELECT id FROM tenants WHERE name = ?");
			odbcAccess.SetField(1, tenantName);

			ResultSet r = odbcAccess.Select();

			// When more than one row matches, only the first one returned is used; the early
			// return still passes through the finally.
			if (r.next() == false)return null;

			return r.getLong("id");

		}
		catch (Exception e)
		{
			log.exception(e, "Tenant[%s]:  getTenantId - EXCEPTION select", tenantName);
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Returns up to 50 live notes for one author in one tenant, newest first, as Note JSON. The
	 * method never returns null: a null authorId gives an empty array, and failures return the
	 * array as built so far, so callers cannot tell an error from having no notes.
	 */
	public static JSONArray getHistoryNotes(String pUsername, Long tenantId, String authorId)
	{
		LoggerI  log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getHistoryNotes [%d] [%s]", pUsername, tenantId, authorId);

		JSONArray lvJsonArray = new JSONArray();

		// Checked before the driver load and the connection, so a missing author costs no database
		// work.
		if (authorId == null) return lvJsonArray;

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Agent[%s]:  getHistoryNotes - EXCEPTION drive name", pUsername);
			return lvJsonArray;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return lvJsonArray;

		try
		{
			// The LEFT JOIN keeps notes whose userId matches no user; for those rows fname and
			// lname come back null.
			String lvQuery =  "SELECT itemsnotes.id,itemsnotes.socialItemId,itemsnotes.note,itemsnotes.creationTime,itemsnotes.modificationTime," +
					"itemsnotes.authorId,itemsnotes.author, " +
					"  users.fname,users.lname " +
					"  FROM itemsnotes LEFT JOIN users on itemsnotes.userId = users.id " +
					"  WHERE itemsnotes.tenantId = ? AND " +
					"  itemsnotes.deletionTime = 0 AND itemsnotes.authorId = ? " +
					"  ORDER BY itemsnotes.creationTime DESC LIMIT 50";

			odbcAccess.CreatePrepareStatement(lvQuery);
			// Field 1 binds the tenant and field 2 the author, matching the order of the
			// placeholders in the WHERE clause.
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, authorId);

			log.debug("Agent[%s]:  getHistoryNotes query [%s] ", pUsername, lvQuery);

			ResultSet r = odbcAccess.Select();
			int lvCount=0;
			while(r.next())
			{
				lvCount++;
				Note lvNote = new Note();
				lvNote.setId(r.getLong("id"));
				lvNote.setSocialItemId(r.getString("socialItemId"));
				lvNote.setNote(r.getString("note"));
				lvNote.setCreationTime(r.getLong("creationTime"));
				lvNote.setModificationTime(r.getLong("modificationTime"));
				lvNote.setAuthorId(r.getString("authorId"));
				lvNote.setTenantId(tenantId);
				// String concatenation turns a note with no matching user into the name "null
				// null".
				lvNote.setName(r.getString("fname") + " " + r.getString("lname"));

				lvJsonArray.put(lvNote.toJSON());
			}

			// lvCount only feeds this log line; the array length would give the same number.
			log.debug("Agent[%s]:  getHistoryNotes got [%d] items ", pUsername, lvCount);
		}
		catch (Exception e)
		{
			log.exception(e, "Agent[%s]:  getHistoryNotes - EXCEPTION select", pUsername);
			return lvJsonArray;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvJsonArray;
	}

	/**
	 * Counts, per profile, the tenant's social items in total, those with wasresponded = 1 and
	 * those with workedById above 0, returning one ProfileTotals JSON per profile. Missing driver
	 * or access gives an empty array, and a query error gives the entries built so far.
	 */
	public static JSONArray getProfileTotals(String pUsername, Long tenantId)
	{
		JSONArray lvArray = new JSONArray();
		LoggerI  log = Log5jImp.getInstance();

		log.debug("Agent[%s]:  getProfileTotals ", pUsername);

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "Agent[%s]:  getProfileTotals - EXCEPTION drive name", pUsername);
			return lvArray;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return lvArray;

		try
		{
			// The inner select turns each item into two 0/1 flags that the outer SUMs add up; e.g.
			// three items with wasresponded 1, 0, 1 and workedById 0, 5, 7 give total 3,
			// outreached 2, assigned 2.
			String lvQuery = " select profileid, count(1) as total, sum(outreach) as outreached, sum(assigned) as assigned from " +
					"\t\t(select profileid, if (wasresponded = 1, 1, 0) as outreach, if (workedById > 0, 1, 0) as assigned from " +
					"socialitems WHERE tenantId = ?) as table1 group by profileid";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			while (r.next())
			{
				ProfileTotals lvProfileTotals = new ProfileTotals();
				lvProfileTotals.setId(r.getLong("profileid"));
				lvProfileTotals.setTotalItems(r.getInt("total"));
				lvProfileTotals.setTotalOutreached(r.getInt("outreached"));
				lvProfileTotals.setTotalAssigned(r.getInt("assigned"));

				lvArray.put(lvProfileTotals.toJSON());
			}
		}
		catch (Exception e)
		{
			log.exception(e, "Agent[%s]:  getProfileTotals - EXCEPTION ", pUsername);
			return lvArray;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvArray;
	}

	/**
	 * Counts the tenant's items where the given value appears as either authorId or personId; -1
	 * means the driver, access or query failed.
	 */
	public static int getAuthorTotalOutreachItems(Long tenantId, String author)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("getAuthorTotalOutreachItems [%s] ", author);

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getAuthorTotalOutreachItems - EXCEPTION drive name");
			return -1;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return -1;
		int lvTotal = -1;

		try
		{
			String lvQuery = "select count(*) as total from socialitems where tenantId = ? AND (authorId = ? or personId = ?)";
			odbcAccess.CreatePrepareStatement(lvQuery);

			// The same author value is bound to both placeholders 2 and 3 so one count covers
			// either column.
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, author);
			odbcAccess.SetField(3, author);

			ResultSet r = odbcAccess.Select();

			// count(*) always returns one row, so lvTotal stays -1 only when an exception skipped
			// this read.
			if (r.next())
			{
				lvTotal = r.getInt("total");
			}
		}
		catch (Exception e)
		{
			log.exception(e, "getAuthorTotalOutreachItems - EXCEPTION ");
			return lvTotal;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvTotal;
	}
	/**
	 * Counts items whose personId is the author and that are judged spam, returning -1 when the
	 * driver, access or query fails.
	 */
	public static int getAuthorTotalSPAMItems(Long tenantId, String authorId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("getAuthorTotalSPAMItems [%s] ", authorId);

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getAuthorTotalSPAMItems - EXCEPTION drive name");
			return -1;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return -1;
		int lvTotal = -1;

		try
		{
			// Where a tag row has manualSpam set, that manual value decides (above 0.5 counts as
			// spam); otherwise only spamScore equal to 1 counts. An item with no tag row has
			// manualSpam null after the LEFT JOIN and falls to the spamScore test.
			String lvQuery = " select count(1) as total from socialitems " +
					"LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id  WHERE tenantId = ? AND personId = ? AND if (socialitemstags.manualSpam is null, spamScore = 1 , manualSpam > 0.5 )";
			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, authorId);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				lvTotal = r.getInt("total");
			}
		}
		catch (Exception e)
		{
			log.exception(e, "getAuthorTotalSPAMItems - EXCEPTION ");
			return lvTotal;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvTotal;
	}
	/**
	 * Recomputes an author's spamScore as the whole-number percentage of their items that are spam
	 * and writes it through updateSpamScoreInDB. The two counts use different filters: the total
	 * matches authorId or personId, the spam count personId only.
	 */
	public static void updateAuthorSpamScore (Long tenantId, String author)
	{
		LoggerI  log = Log5jImp.getInstance();
		log.debug("updateAuthorSpamScore [%s] ", author);

		int lvTotalItems = getAuthorTotalOutreachItems(tenantId, author);
		// A result of zero or less covers both no items and the -1 failure value, and returning
		// here also keeps the division below from dividing by zero; no write happens in that case.
		if (lvTotalItems <= 0) return;
		int lvTotalSpamItems = getAuthorTotalSPAMItems(tenantId, author);
		// Integer division truncates: 3 spam items out of 8 gives 300 / 8 = 37.
		int lvPerSpam = (lvTotalSpamItems * 100) / lvTotalItems;
		log.debug("updateAuthorSpamScore [%d] [%d] ", lvTotalItems, lvTotalSpamItems);

		// Clamps to 0..100; a -1 spam count from a failed query with 4 items gives -100 / 4 = -25,
		// which is stored as 0, and a spam count above the total is capped at 100.
		if (lvPerSpam > 100) lvPerSpam = 100;
		if (lvPerSpam < 0) lvPerSpam = 0;
		log.debug("updateAuthorSpamScore [%s] score [%d] ", author, lvPerSpam);

		updateSpamScoreInDB(tenantId, lvPerSpam, author);
	}
	/**
	 * Writes the score to the author row matching both id and tenant over a write connection, and
	 * returns what InsertUpdate reports, or -1 if the driver, access or statement fails.
	 */
	public static int updateSpamScoreInDB(Long tenantId, int spamScore, String author)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("updateSpamScoreInDB [%s] ", author);

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "updateSpamScoreInDB - EXCEPTION drive name");
			return -1;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);

		if (odbcAccess == null) return -1;
		int lvTotal = -1;

		try
		{
			String lvQuery = "update author set spamScore = ?  WHERE id = ? and tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);

			// Placeholders are score, author id and tenant id in that order, matching the SET
			// clause and then the WHERE clause.
			odbcAccess.SetField(1, spamScore);
			odbcAccess.SetField(2, author);
			odbcAccess.SetField(3, tenantId);			

			lvTotal = odbcAccess.InsertUpdate();

		}
		catch (Exception e)
		{
			log.exception(e, "getAuthorTotalItemss - EXCEPTION ");
			return lvTotal;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvTotal;
	}

	/**
	 * Returns the personId stored on one item of the tenant, or null if the item is not found or
	 * any step fails.
	 */
	public static String getAuthorFromItems(Long tenantId, String itemId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("getAuthorFromItems [%s] ", itemId);

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getAuthorFromItems - EXCEPTION drive name");
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;
		String lvAuthor = null;

		try
		{
			String lvQuery = "select personId from socialitems where id = ? AND tenantId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);

			// Item id is placeholder 1 and tenant placeholder 2, the reverse of the order used by
			// most queries here.
			odbcAccess.SetField(1, itemId);
			odbcAccess.SetField(2, tenantId);

			ResultSet r = odbcAccess.Select();

			if (r.next())
			{
				lvAuthor = r.getString("personId");
			}
		}
		catch (Exception e)
		{
			log.exception(e, "getAuthorFromItems - EXCEPTION ");
			return lvAuthor;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvAuthor;
	}

	/**
	 * Builds a parenthesised, comma-separated list of the group's user ids for use as SQL IN text,
	 * e.g. users 3 and 8 give "( -1, 3, 8 )" and an empty group gives "( -1 )". "Unknown" is
	 * returned when the driver or access is missing or the select throws before the list is
	 * started.
	 */
	public static String getGroupUsers(Long tenantId, Long groupId)
	{	
		LoggerI  log = Log5jImp.getInstance();

		// groupId must not be null, since toString is called on it before any check.
		log.debug("getGroupUsers   Group[%s] ", groupId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getGroupUsers - EXCEPTION drive name");
			return "Unknown";
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return "Unknown";
		String lvResult = "Unknown";

		try
		{
			// Only groupId filters the rows; tenantId is used just to choose the connection.
			String lvQuery = "SELECT userId FROM groupusers where groupId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, groupId);

			ResultSet r = odbcAccess.Select();

			// Set only after Select succeeds, so a failure in the select itself still returns
			// "Unknown".
			lvResult = "( -1";

			while(r.next())
			{
				lvResult +=  ", " + r.getLong("userId");
			}

			lvResult += " )";
		}
		catch (Exception e)
		{
			log.exception(e, "getGroupName - EXCEPTION ");
			return lvResult;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvResult;
	}
	
	/**
	 * Returns the user's group ids joined by " OR " inside parentheses, e.g. groups 5 and 9 give
	 * "( -1 OR 5 OR 9 )", or "Unknown" when the driver or access is missing. userId must not be
	 * null because toString is called on it first.
	 */
	public static String getListOfUserGroupAsParam(Long tenantId, Long userId)
	{
		LoggerI  log = Log5jImp.getInstance();
		
		log.debug("getListOfUserGroupAsParam   userId[%s] ", userId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getListOfUserGroupAsParam - EXCEPTION drive name");
			return "Unknown";
		}

		// Declared before the access is taken so the null-access return can reuse it as "Unknown".
		String lvResult = "Unknown";

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return lvResult;

		try
		{
			String lvQuery = "SELECT groupId  FROM groupusers where userId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, userId);

			ResultSet r = odbcAccess.Select();			

			lvResult = "( -1";

			while(r.next())
			{
				// The separator here is " OR ", unlike the comma in getGroupUsers, so the two
				// strings are not interchangeable where callers splice them into SQL.
				lvResult +=  " OR " + r.getLong("groupId");
			}

			lvResult += " )";
		}
		catch (Exception e)
		{
			// The exception is logged and execution falls through to the debug line and return
			// below with lvResult as it stood.
			log.exception(e, "getListOfUserGroupAsParam - EXCEPTION ");
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		log.debug("getListOfUserGroupAsParam: [%s]", lvResult);

		return lvResult;
	}

	/**
	 * Selects userIds from groupusers with the caller's text used as the entire WHERE clause and
	 * returns them in the same "( -1, a, b )" form as getGroupUsers. param must therefore be a
	 * complete SQL condition over groupusers columns. "Unknown" comes back when the driver or
	 * access is missing or the select throws before the list starts.
	 */
	public static String getGroupUsersFromMultipleGroups(Long tenantId, String param)
	{	
		LoggerI  log = Log5jImp.getInstance();

		log.debug("getGroupUsersFromMultipleGroups   Group[%s] ", param);

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getGroupUsers - EXCEPTION drive name");
			return "Unknown";
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return "Unknown";
		String lvResult = "Unknown";

		try
		{
			String lvQuery = "SELECT userId FROM groupusers where " + param;
			// No fields are bound because the whole condition arrives as text.
			odbcAccess.CreatePrepareStatement(lvQuery);

			ResultSet r = odbcAccess.Select();

			lvResult = "( -1";

			while(r.next())
			{
				lvResult +=  ", " + r.getLong("userId");
			}

			lvResult += " )";
		}
		catch (Exception e)
		{
			log.exception(e, "getGroupName - EXCEPTION ");
			return lvResult;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvResult;
	}

	/**
	 * Returns the email of each member of the group in database order, or null if the driver or
	 * access is missing; on a query error the list built so far is returned.
	 */
	public static List<String> getGroupUsersAsList(Long tenantId, Long groupId)
	{	
		LoggerI  log = Log5jImp.getInstance();

		log.debug("getGroupUsers   Group[%s] ", groupId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getGroupUsers - EXCEPTION drive name");
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;
		List<String> lvListOfUsers = new LinkedList<String>();

		try
		{
			// The LEFT JOIN keeps members with no user row, whose email is added to the list as
			// null.
			String lvQuery = "SELECT userId,email FROM groupusers  LEFT JOIN users on userId = users.id  where groupId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, groupId);

			ResultSet r = odbcAccess.Select();

			while(r.next())
			{
				lvListOfUsers.add(r.getString("email"));
			}

		}
		catch (Exception e)
		{
			log.exception(e, "getGroupName - EXCEPTION ");
			return lvListOfUsers;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvListOfUsers;
	}

	/**
	 * Lists every group id the user belongs to, in database order. Returns null if the driver or
	 * access is missing and the partial list on a query error; userId must not be null because of
	 * the toString call in the log line.
	 */
	public static List<Long> getGroupId(Long tenantId, Long userId)
	{	
		LoggerI  log = Log5jImp.getInstance();

		log.debug("getGroupId   user[%s] ", userId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "getGroupUsers - EXCEPTION drive name");
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;
		List<Long> lvListOfGroups = new LinkedList<Long>();

		try
		{
			String lvQuery = "SELECT groupId FROM groupusers where userId = ?";
			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, userId);

			ResultSet r = odbcAccess.Select();

			while(r.next())
			{
				lvListOfGroups.add(r.getLong("groupId"));
			}

		}
		catch (Exception e)
		{
			log.exception(e, "getGroupName - EXCEPTION ");
			return lvListOfGroups;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvListOfGroups;
	}
	
	// New arch
	public static JSONArray searchAuthors (Long tenantId, String pUsername, String regEx)
	{
		// Wraps the authors found by searchAuthorsWithTopics into a JSON array; a null result
		// gives an empty array and an exception gives the entries added so far, so the return is
		// never null.
		LoggerI log = Log5jImp.getInstance();
		JSONArray lvFinalList = new JSONArray();
		log.debug("searchAuthors NEW ARCH USED Add Author");

		try
		{
			List<Author> lvListOfauthors = Tenants.searchAuthorsWithTopics(tenantId, regEx);
			if (lvListOfauthors == null) return lvFinalList;

			for(Author iAuthor : lvListOfauthors)
			{
				log.debug("searchAuthors Add Author:  [%s]", iAuthor.toJSON().toString());
				lvFinalList.put(iAuthor.toJSON());
			}
		}
		catch (Exception e)
		{
			log.exception(e, "EXCEPTION searchAuthors");
		}

		return lvFinalList;
	}

	/**
	 * Finds up to 50 live authors by name prefix and enriches each with its accounts and topics. A
	 * first query matches the whole input against name and a first/last split against firstName
	 * and lastName, AuthorAccount.getAccounts then loads accounts for the found ids, and a third
	 * query adds one topic per distinct author and topic. Returns null only for a null regEx, a
	 * missing driver or missing access; later failures return the authors gathered so far.
	 */
	public static  List<Author> searchAuthorsWithTopics (Long tenantId, String regEx)
	{
		LoggerI log = Log5jImp.getInstance();

		// tenantId.toString runs before the regEx check, so tenantId must not be null.
		log.debug("AuthorManager: searchAuthors tenantId[%s] regEx[%s]",tenantId.toString(), regEx);

		if (regEx == null) return null;

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "AuthorManager: searchAuthors - EXCEPTION drive name");
			return null;
		}

		Map<String, Author> lvMapOfAccounts = new HashMap<String, Author>();
		List<Author> lvListOfAuthor = new LinkedList<Author>();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;

		String lastName = null;
		String firstName = null;
		// The trimmed input is used only as a LIKE prefix below, so % and _ in it act as LIKE
		// wildcards.
		regEx = regEx.trim();

		try
		{
			// Splitting on runs of word characters leaves one piece per gap: "Ann" gives zero
			// pieces and "Ann Lee" two, so length above 1 means at least two words. The last space
			// then separates them, e.g. "Ann Marie Lee" gives firstName "Ann Marie" and lastName
			// "Lee".
			if (regEx.split("\\w+").length > 1) // More than one word
			{
				lastName = regEx.substring(regEx.lastIndexOf(" ") + 1).trim();
				firstName = regEx.substring(0, regEx.lastIndexOf(' ')).trim();
			}
			else
			{
				firstName = regEx.trim();
			}
		}
		catch (Exception e)
		{
		}

		try
		{

			String lvQuery = "";

			// With a last name, the second branch of the UNION needs both parts to match as
			// prefixes; without one it matches firstName alone. UNION removes duplicate rows, so
			// an author matched by both branches appears once, and ORDER BY and LIMIT 50 apply to
			// the combined result.
			if (lastName != null)
			{
				lvQuery = " SELECT id, name, firstName, middleName, lastName, email," +
						" influenceScore, enterpriseScore, spamScore, gender, birthday, timezone, locale, locationName, bio " + 
						" FROM author " +
						" WHERE author.tenantId = ? " +
						" AND name LIKE ? " +
						" AND deletionTime = 0 " +
						" UNION " +
						" SELECT id, name, firstName, middleName, lastName, email," +
						" influenceScore, enterpriseScore, spamScore, gender, birthday, timezone, locale, locationName, bio " + 
						" FROM author " +
						" WHERE author.tenantId = ? " +
						" AND firstName LIKE ? " +
						" AND lastName LIKE ? " +
						" AND deletionTime = 0 " +
						" ORDER BY name LIMIT 50 ";
				log.debug("AuthorManager:  searchAuthors query [%s] ", lvQuery);
				odbcAccess.CreatePrepareStatement(lvQuery);

				odbcAccess.SetField(1, tenantId);
				// The whole trimmed input is also tried against name, so "Ann Lee" matches a name
				// starting with "Ann Lee" as well as firstName "Ann%" together with lastName
				// "Lee%".
				odbcAccess.SetField(2, regEx + "%");

				odbcAccess.SetField(3, tenantId);
				odbcAccess.SetField(4, firstName + "%");
				odbcAccess.SetField(5, lastName + "%");
			}
			else  // there is no last name but there is a first name at least
			{
				lvQuery = " SELECT id, name, firstName, middleName, lastName, email," +
						" influenceScore, enterpriseScore, spamScore, gender, birthday, timezone, locale, locationName, bio " + 
						" FROM author " +
						" WHERE author.tenantId = ? " +
						" AND name LIKE ? " +
						" AND deletionTime = 0 " +
						" UNION " +
						" SELECT id, name, firstName, middleName, lastName, email," +
						" influenceScore, enterpriseScore, spamScore, gender, birthday, timezone, locale, locationName, bio " + 
						" FROM author " +
						" WHERE author.tenantId = ? " +
						" AND firstName LIKE ? " +
						" AND deletionTime = 0 " +
						" ORDER BY name LIMIT 50 ";
				log.debug("AuthorManager:  searchAuthors query [%s] ", lvQuery);
				odbcAccess.CreatePrepareStatement(lvQuery);

				// The single-name branch binds only four fields, matching its four placeholders.
				odbcAccess.SetField(1, tenantId);
				odbcAccess.SetField(2, regEx + "%");

				odbcAccess.SetField(3, tenantId);
				odbcAccess.SetField(4, firstName + "%");

			}

			ResultSet r = odbcAccess.Select();
			// Seeded with a fixed quoted entry so the list passed to AuthorAccount.getAccounts is
			// never empty; each found id is appended through quoteSqlString, e.g. ids a1 and b'2
			// give "'-100','a1','b''2'".
			String lvListOfNewPersonIds = "'-100'";
			while (r.next())
			{
				Author lvAuthor = AuthorManager.createAuthorFromResultSet(r, tenantId,r.getString("id"));
				// createAuthorFromResultSet can return null for a row; such rows are left out of
				// the map, the list and the id string.
				if (lvAuthor == null) continue;
				lvListOfNewPersonIds +=  "," + quoteSqlString(lvAuthor.getId());
				lvMapOfAccounts.put(lvAuthor.getId(), lvAuthor);
				lvListOfAuthor.add(lvAuthor);
			}

			// Get all accounts from authors in the list
			Map<String, List<AuthorAccount>> lvMapOfAuthorAccounts = AuthorAccount.getAccounts("", tenantId, lvListOfNewPersonIds);

			// Accounts whose author id is not among the found authors are skipped by the map
			// lookup below.
			for (Entry<String, List<AuthorAccount>> entry : lvMapOfAuthorAccounts.entrySet())
			{
				List<AuthorAccount> lvListAuthorAccounts = entry.getValue();
				String lvAccountsAuthorId = entry.getKey();

				Author lvCurrentAuthor = lvMapOfAccounts.get(lvAccountsAuthorId);

				if (lvCurrentAuthor == null) continue;

				for (AuthorAccount iAccount : lvListAuthorAccounts)
				{
					lvCurrentAuthor.addAccount(iAccount);
				}
			}
			// One placeholder for the fixed entry plus one per author: two authors give "?,?,?".
			StringBuilder lvPersonIdParams = new StringBuilder("?");
			for (int i = 0; i < lvListOfAuthor.size(); i++)
			{
				lvPersonIdParams.append(",?");
			}

			// The LEFT JOIN with the topicId not-null test keeps only items that have a matching
			// topic, and GROUP BY gives one row per author and topic.
			lvQuery = "select personId,topics.topicId,topics.topicName,topics.creationTime " + 
					" from socialitems " + 
					"LEFT JOIN topics on topics.topicId = socialitems.topicThreadId " + 
					" WHERE socialitems.tenantId = ? and topics.topicId is not null AND personid in " + 
					" ( " + lvPersonIdParams.toString() + " ) " + 
					" group by personId,topicId";

			log.debug("AuthorManager:  searchAuthors getAuthorTopics query [%s] ", lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);

			// Binding must follow the text: index 1 is the tenant, 2 the fixed entry, and indices
			// from 3 take author ids in list order, e.g. two authors fill indices 3 and 4.
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, "-100");
			int lvParamIndex = 3;
			for (Author iAuthor : lvListOfAuthor)
			{
				odbcAccess.SetField(lvParamIndex++, iAuthor.getId());
			}

			// The same access runs this second statement, and its result set replaces the earlier
			// one in r.
			r = odbcAccess.Select();

			while (r.next())
			{
				// personId keys back into the author map filled by the first query; rows for any
				// other id are skipped.
				Author lvAuthor = lvMapOfAccounts.get(r.getString("personId"));

				if (lvAuthor == null) continue;

				Topic lvTopic = new Topic();

				lvTopic.setTopicId(r.getString("topicId"));
				lvTopic.setTopic(r.getString("topicName"));
				lvTopic.setCreationTime(r.getLong("creationTime"));

				lvAuthor.AddTopic(lvTopic.toJSON());
			}
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorManager:  authorSearch - EXCEPTION select");
			return lvListOfAuthor;
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvListOfAuthor;
	}


	/**
	 * Wraps a value in single quotes for literal use in SQL, doubling each backslash and each
	 * single quote, e.g. O'Neil becomes 'O''Neil'. String.valueOf turns null into the text null,
	 * so a null value becomes 'null'.
	 */
	private static String quoteSqlString(String value)
	{
		String lvValue = String.valueOf(value);
		return "'" + lvValue.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Builds the wallboard array: one WallboardData per named profile with In Progress, Assigned,
	 * NR Spam and Not Reviewed counts, plus Closed Last 24 Hours where there is a count, followed
	 * by the entries from getWallboardGroupTotals(String, Long). A query failure is logged and the
	 * profiles built so far are still returned together with the groups.
	 */
	public static JSONArray getWallboardTotals(String pUsername, Long tenantId)
	{
		JSONArray lvArray = new JSONArray();
		LoggerI  log = Log5jImp.getInstance();

		// tenantId must not be null, since toString is called on it before any check.
		log.debug("tenantId[%s]:  getWallboardTotals ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardTotals - EXCEPTION drive name", tenantId.toString());
			return lvArray;
		}
		// Keyed by profile id so the second query can add its closed count to the matching entry.
		Map<Long,WallboardData>	lvMapOfProfiles = new HashMap<Long,WallboardData>();
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return lvArray;

		try
		{

			// Each SUM(if(...,1,0)) counts rows meeting one condition. The two not-reviewed
			// columns split unworked, unresponded items: manualSpam decides when present (1 counts
			// as spam, 0 as not), spamScore above 0.5 or at most 0.5 decides when it is null, and
			// items with neither value count as not spam.
			String lvQuery = "SELECT   profileId,profiles.name, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 0 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned, " +
					"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR "+
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
					"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is null AND spamScore is null) OR " +
					"(manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
					"LEFT join profiles ON profiles.id = socialitems.profileId WHERE socialitems.tenantId = ? GROUP BY profileId";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			log.debug("tenantId[%s]:  getWallboardTotals - query [%s]",tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			while (r.next())
			{
				String profileName = r.getString("name");
				// Rows with no profile (a SQL NULL name after the LEFT JOIN) or a profile named
				// the text "null" in any case are skipped.
				if ( profileName != null && profileName.compareToIgnoreCase("null") != 0)
				{
					WallboardData lvProfileData = new WallboardData();

					// The "Profile - " prefix separates these ids from the "Group - " entries
					// appended later.
					lvProfileData.setId("Profile - " + profileName);
					lvProfileData.addKeyValue("In Progress", r.getString("inProgress"), WallboardKeyValue.COLOR_BLUE);
					lvProfileData.addKeyValue("Assigned", r.getString("assigned"), WallboardKeyValue.COLOR_BLUE);
					lvProfileData.addKeyValue("NR Spam", r.getString("notreviewdspam"), WallboardKeyValue.COLOR_RED);
					lvProfileData.addKeyValue("Not Reviewed", r.getString("notreviewdnospam"), WallboardKeyValue.COLOR_RED);
					log.debug("tenantId[%s]:  getWallboardTotals - adding profile [%s]",tenantId.toString(), r.getString("name"));
					lvMapOfProfiles.put(r.getLong("profileId"), lvProfileData);
				}
			}

			// Seconds since the epoch; the window bound below runs from now minus 86400 seconds
			// (24 hours) up to now and is tested against resDate.
			Long lvNow = System.currentTimeMillis()/1000;
			lvQuery = "SELECT profileId,SUM(if(wasResponded = 1,1,0)) as closed " +
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id WHERE tenantId = ?  AND  resDate BETWEEN ? AND ? GROUP BY profileId";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardTotals - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				WallboardData lvProfileData = lvMapOfProfiles.get(r.getLong("profileId"));

				// Closed counts attach only to profiles kept by the first query; rows for other
				// profiles are dropped.
				if (lvProfileData == null) continue;

				lvProfileData.addKeyValue("Closed Last 24 Hours", r.getString("closed"), WallboardKeyValue.COLOR_GREEN);
				lvMapOfProfiles.put(r.getLong("profileId"), lvProfileData);
			}
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardTotals - EXCEPTION ",tenantId.toString());
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		// Profile entries go in before group entries; within each block the order is HashMap
		// order.
		for (Entry<Long,WallboardData> entry: lvMapOfProfiles.entrySet())
		{
			lvArray.put(entry.getValue().toJSON());
		}

		// Totals by group

		Map<Long,WallboardData> lvMapOfGroups = getWallboardGroupTotals(pUsername, tenantId);

		for (Entry<Long,WallboardData> entry: lvMapOfGroups.entrySet())
		{
			lvArray.put(entry.getValue().toJSON());
		}

		return lvArray;
	}

	/**
	 * Computes the same four counters as the profile part of getWallboardTotals, grouped by the
	 * group that owns each item's profile and labelled "Group - name", then adds Closed Last 24
	 * Hours. Returns null if the driver or access is missing, and the map built so far on a query
	 * error.
	 */
	public static Map<Long,WallboardData> getWallboardGroupTotals(String pUsername, Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getWallboardGroupTotals ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;
		Map<Long, WallboardData> lvMapOfProfiles = new HashMap<Long, WallboardData>();

		try
		{

			// Items reach a group through profiles.groupId; items whose profile or group is
			// missing all fall in one row with a NULL group, which the name check below drops.
			String lvQuery = "SELECT   groups.id,groups.name, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 0 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned," +
					"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR " +
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
					"SUM(if(workedById = 0 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is null AND spamScore is null) OR " +
					"(manualSpam is not null AND manualSpam = 0) OR (manualSpam is null AND spamScore <= 0.5 )),1,0)) as  notreviewdnospam " +
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
					" LEFT join profiles ON profiles.id = socialitems.profileId " +
					"LEFT join groups ON profiles.groupId= groups.id  WHERE socialitems.tenantId = ? GROUP BY groups.id ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);

			log.debug("tenantId[%s]:  getWallboardGroupTotals - query [%s]",tenantId.toString(), lvQuery);
			ResultSet r = odbcAccess.Select();

			while (r.next())
			{
				String groupName = r.getString("name");
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0)
				{
					WallboardData lvProfileData = new WallboardData();

					lvProfileData.setId("Group - " + groupName);
					lvProfileData.addKeyValue("In Progress", r.getString("inProgress"), WallboardKeyValue.COLOR_BLUE);
					lvProfileData.addKeyValue("Assigned", r.getString("assigned"), WallboardKeyValue.COLOR_BLUE);
					lvProfileData.addKeyValue("NR Spam", r.getString("notreviewdspam"), WallboardKeyValue.COLOR_RED);
					lvProfileData.addKeyValue("Not Reviewed", r.getString("notreviewdnospam"), WallboardKeyValue.COLOR_RED);

					// Keyed by groups.id so the second query's profiles.groupId values line up
					// with these entries.
					lvMapOfProfiles.put(r.getLong("id"), lvProfileData);
				}
			}

			Long lvNow = System.currentTimeMillis() / 1000;
			// Closed counts are grouped by profiles.groupId, the value the first query joined to
			// groups.id.
			lvQuery = "SELECT   profiles.groupId,SUM(if(wasResponded = 1,1,0)) as closed " +
					"FROM socialitems  LEFT join profiles ON profiles.id = socialitems.profileId " +
					"WHERE socialitems.tenantId = ? AND resDate BETWEEN ? AND ? GROUP BY profiles.groupId ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardGroupTotals - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				WallboardData lvProfileData = lvMapOfProfiles.get(r.getLong("groupId"));

				// Groups not kept by the first query get no closed entry.
				if (lvProfileData == null) continue;

				lvProfileData.addKeyValue("Closed Last 24 Hours", r.getString("closed"), WallboardKeyValue.COLOR_GREEN);
				lvMapOfProfiles.put(r.getLong("groupId"), lvProfileData);
			}
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString());
			return lvMapOfProfiles;

		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvMapOfProfiles;
	}

	/**
	 * Returns every row of mediatypes as MediaType JSON followed by one added entry per container
	 * row of this tenant, or an empty array if no access is available. Only SQLException is
	 * caught; other exceptions propagate after the finally releases the access.
	 */
	public static JSONArray getAllMediaTypes(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();
		log.debug("MediaTypeManager::getAllMediaTypes [%s]", tenantId.toString());

		JSONArray lvArrayOfUsers = new JSONArray();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return lvArrayOfUsers;

		try
		{
			// The mediatypes query has no tenant filter, so this part of the list does not depend
			// on tenantId beyond the chosen connection.
			odbcAccess.CreatePrepareStatement("SELECT id,type,icon,url,maxsize,outbound,replyDisplay,messageDisplay," +
					"relationButton,relationDispaly FROM mediatypes");

			ResultSet r = odbcAccess.Select();
			MediaType mediatype;
			while (r.next())
			{
				mediatype = new MediaType(r.getInt("id"),r.getString("type"),r.getString("icon"),
						r.getString("url"),r.getInt("maxsize"),r.getInt("outbound"),
						r.getString("replyDisplay"),r.getString("messageDisplay"),
						r.getInt("relationButton"),r.getString("relationDispaly"));
				lvArrayOfUsers.put(mediatype.toJSON());
			}

			// A second statement on the same access lists this tenant's containers, bound at index
			// 1.
			odbcAccess.CreatePrepareStatement("SELECT containerName FROM telligentcontainers WHERE tenantId = ? ");
			odbcAccess.SetField(1, tenantId);

			r = odbcAccess.Select();

			// Container entries get ids by position in the result, counting up from 25000, with
			// fixed icon, url, size and display values.
			int id =25000;
			while (r.next())
			{
				log.debug("MediaTypeManager::getAllMediaTypes Adding telligent [%s]",r.getString("containerName"));
				mediatype = new MediaType(id++,r.getString("containerName"),"telligentStatus.png","url",3024,1,"","",0,"");
				lvArrayOfUsers.put(mediatype.toJSON());
			}
		}
		catch(SQLException e)
		{
			log.exception(e, "EXCEPTION: getAll  getAllMediaTypes");
			return lvArrayOfUsers; 
		}
		finally
		{
			odbcAccess.Disconnect();
		}

		return lvArrayOfUsers;	
	}


	/**
	 * Builds, from one joined query, a map from profile id to that profile's attributes keyed by
	 * attribute id, each holding its values. Returns null when access is missing or an
	 * SQLException occurs.
	 */
	public static Map<Long, Map<String,Attribute>> getAttributes(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();
		log.debug("Tenants::getAttributes");

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) return null;

		try
		{
			// The LEFT JOINs repeat an attribute once per value and per linked profile, so the
			// loop below rebuilds the tree from flat rows; an attribute linked to two profiles
			// appears under both.
			odbcAccess.CreatePrepareStatement("SELECT attributes.attId,attributes.name,profilesattributes.profileId, " +
					"attributesvalues.attvalueId as attvalueId, attributesvalues.attributevalue "+
					"FROM attributes  LEFT JOIN attributesvalues   " +
					"ON attributes.attId = attributesvalues.attId   "+
					" LEFT JOIN profilesattributes "+
					"ON attributes.attId = profilesattributes.attributeId   " +
					" WHERE attributes.tenantId = ?");
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			Map<Long, Map<String,Attribute>> lvMapOfAttributesByProfile = new HashMap<Long, Map<String,Attribute>>();

			while (r.next())
			{
				// getLong gives 0 for a SQL NULL, so attributes linked to no profile are grouped
				// under key 0.
				Long profileId = r.getLong("profileId");
				String attributId = r.getString("attId");

				Map<String,Attribute> lvMaptOfAttributes = lvMapOfAttributesByProfile.get(profileId);
				if (lvMaptOfAttributes == null)
				{
					lvMaptOfAttributes = new HashMap<String,Attribute>();
					lvMapOfAttributesByProfile.put(profileId, lvMaptOfAttributes);
				}

				// The first row for an attribute within a profile creates it; later rows only add
				// values.
				Attribute lvAttribute = lvMaptOfAttributes.get(attributId);
				if (lvAttribute == null)
				{
					lvAttribute = new Attribute(attributId,tenantId,profileId,r.getString("name"));
					lvMaptOfAttributes.put(attributId,lvAttribute);
				}

				// Every row adds a value, so an attribute with no values still gets one whose id
				// and text are null.
				AttributeValue lvAttributeValue = new AttributeValue(r.getString("attvalueId"),lvAttribute.getId(),tenantId,lvAttribute.getProfileId(),r.getString("attributevalue"));
				lvAttribute.addValue(lvAttributeValue);				
			}

			return lvMapOfAttributesByProfile;
		}
		catch(SQLException e)
		{
			log.exception(e, "EXCEPTION: getAttributes");
			return null; 
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Replaces an item's attributes: deletes every stored row for itemId, then inserts one row per
	 * element of the attributes JSON array. Returns false for a null itemId, missing write access
	 * or any exception, and true after the delete alone when attributes is null.
	 */
	public static boolean saveAttributes(Long tenantId, String itemId, String attributes)
	{
		LoggerI  log = Log5jImp.getInstance();
		log.debug("Tenants::saveAttributes");

		// A null item id returns before any access is taken.
		if (itemId == null) return false;

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null) return false;
		
		try
		{
			
			// The delete runs first so the inserts below replace earlier values instead of adding
			// to them; with a null attributes text the item ends up with none.
			odbcAccess.CreatePrepareStatement("DELETE FROM itemsAttributes WHERE itemId = ?");  // First delete all attributes in the item
			odbcAccess.SetField(1, itemId);
			odbcAccess.InsertUpdate();
			
			if (attributes == null) return true;

			// The text must be a JSON array of objects with keys attributeId and valueId, e.g.
			// [{"attributeId":"7","valueId":"21"}]; bad JSON or a missing key throws and yields
			// false after the delete and any earlier inserts were issued.
			JSONArray listOfAttributes = new JSONArray(attributes);
			
			JSONObject attributeValue;
			for(int i1 = 0; i1 < listOfAttributes.length();i1++)
			{
				attributeValue = listOfAttributes.getJSONObject(i1);
				// The insert is prepared again for each element before its three fields are bound.
				odbcAccess.CreatePrepareStatement("INSERT INTO itemsAttributes (itemId,attributeId,attributeValue) VALUES (?,?,?)");

				odbcAccess.SetField(1, itemId);
				odbcAccess.SetField(2, attributeValue.getString("attributeId"));
				odbcAccess.SetField(3, attributeValue.getString("valueId"));

				odbcAccess.InsertUpdate();
			}

			return true;
		}
		catch(Exception e)
		{
			log.exception(e, "EXCEPTION: saveAttributes");
			return false; 
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Returns the item's stored attribute pairs as JSON from AttributeValue.toJSONId_Id, or null
	 * for a null itemId, missing access or an SQLException.
	 */
	public static JSONArray getItemAttributes(Long tenantId, String itemId)
	{
		LoggerI  log = Log5jImp.getInstance();
		log.debug("Tenants::getItemAttributes");

		if (itemId == null) return null;

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) return null;
		
		try
		{		
			odbcAccess.CreatePrepareStatement("SELECT attributeId,attributeValue FROM itemsAttributes WHERE itemId = ?");
			odbcAccess.SetField(1, itemId);
			
			ResultSet r = odbcAccess.Select();
			AttributeValue attributeValue;
			JSONArray lvListOfAttributes = new JSONArray();
			
			while (r.next())
			{
				// Argument order mirrors getAttributes: value id first, then attribute id; profile
				// id -1 and empty text fill the fields that are not stored per item.
				attributeValue = new AttributeValue(r.getString("attributeValue"),r.getString("attributeId"),tenantId,-1L,"");
				lvListOfAttributes.put(attributeValue.toJSONId_Id());
			}

			return lvListOfAttributes;
		}
		catch(SQLException e)
		{
			log.exception(e, "EXCEPTION: getItemAttributes");
			return null; 
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	

	/**
	 * Runs a content search for the tenant between startTime and endTime through ContentSearch and
	 * returns that object, or null if it throws.
	 */
	public static  ContentSearch searchContent (Long tenantId, String pUsername, String searchExp, Long startTime, Long endTime)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("searchContent:: [%s]", searchExp);

		try
		{
			ContentSearch contentSearch = new ContentSearch();
			contentSearch.searchSOLR(tenantId, searchExp, startTime, endTime);

			return contentSearch;
		}
		catch (Exception e)
		{
			log.exception(e, "EXCEPTION searchAuthors");
		}

		return null;
	}


	/**
	 * Builds per-group WallboardTotals split by mediatype from items started in the last 30 days,
	 * then adds each group's closed count from items with resDate in the last 24 hours. Uses the
	 * report connection and returns null on any failure.
	 */
	public static Map<Long, WallboardTotals> getWallboardGroupTotals_OLD(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getWallboardGroupTotals ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{
			// Inner JOINs leave out items with no profile or no group. inQueue counts workedById 0
			// or 1 with dispositionId -1, 0 or 1, and assigned needs workedById above 1.
			String lvQuery = "SELECT   groups.id, groups.name, mediatype, " +
					"SUM(if(workedById in (0,1) AND dispositionId in (-1,0,1),1,0)) as inQueue, " +
					"SUM(if(workedById <= 1 AND wasResponded = 1 AND dispositionId < -1,1,0)) as dropped, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned," +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND (  (manualSpam is not null AND manualSpam = 1) OR " +
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR " +
					"(manualSpam is null AND spamScore <= 0.5 ) OR (manualSpam is null AND spamScore is null) ),1,0)) as  notreviewdnospam " +
					"FROM socialitems  LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id   "+
					"JOIN profiles ON profiles.id = socialitems.profileId  JOIN groups   " +
					"ON profiles.groupId= groups.id   WHERE  socialitems.tenantId = ? " +
					"AND startTime > ?  GROUP BY groups.id, mediatype ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			// The start bound is now minus 24 * 3600 * 30 = 2,592,000 seconds, i.e. 30 days back.
			odbcAccess.SetField(2, System.currentTimeMillis()/1000 - (24 * 3600 * 30) );
			log.debug("tenantId[%s]:  getWallboardGroupTotals - query [%s]",tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			Map<Long, WallboardTotals> lvMapOfGroups = new HashMap<Long, WallboardTotals>();

			while (r.next())
			{
				Long groupId = r.getLong("id");
				String groupName = r.getString("name");
				// Only named groups with a positive id are kept; each further row for the same
				// group adds that mediatype's counts to the same WallboardTotals.
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0 && groupId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfGroups.get(groupId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardGroupsTotals - adding profile [%s]",tenantId.toString(), groupName);
						lvWallboardTotals = new WallboardTotals(groupId,groupName);
						lvMapOfGroups.put(groupId, lvWallboardTotals);
					}
					// Each add call carries the mediatype so WallboardTotals can keep the counts
					// apart per media type.
					lvWallboardTotals.addDropped(mediatype, r.getInt("dropped"));
					lvWallboardTotals.addInProgress(mediatype, r.getInt("inProgress"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addNotReviewedSPAM(mediatype, r.getInt("notreviewdspam"));
					lvWallboardTotals.addNotReviewed(mediatype, r.getInt("notreviewdnospam"));
					lvWallboardTotals.addInQueue(mediatype, r.getInt("inQueue"));
				}
			}

			Long lvNow = System.currentTimeMillis() / 1000;
			lvQuery = "SELECT   profiles.groupId,SUM(if(wasResponded = 1,1,0)) as closed, mediatype, groups.name FROM socialitems "+ 
					" join profiles ON profiles.id = socialitems.profileId join groups ON profiles.groupId= groups.id " +
					" WHERE socialitems.tenantId = ? AND resDate BETWEEN ? AND ? GROUP BY profiles.groupId,mediatype ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardGroupTotals - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				Long groupId = r.getLong("groupId");
				String groupName = r.getString("name");
				
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0 && groupId > 0)
				{
				
					WallboardTotals lvWallboardTotals = lvMapOfGroups.get(groupId);
					// A group with closed items but no started items in the 30-day window is not
					// added here.
					if (lvWallboardTotals == null) continue;

					int mediatype = r.getInt("mediatype");
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
				}
			}

			return lvMapOfGroups;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Profile version of the 30-day totals: counts per profile and mediatype over the last 30
	 * days, then closed counts over the last 24 hours. Unlike the group version, the second loop
	 * creates an entry for a profile that only has closed items.
	 */
	public static Map<Long, WallboardTotals> getWallboardProfilesTotals_OLD(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getWallboardProfilesTotals ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardProfilesTotals - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{
			// dropped here counts every item with workedById at most 1 and wasResponded 1, with no
			// dispositionId test, and there is no inQueue column.
			String lvQuery = "SELECT   profileId,profiles.name,mediatype, " +
					"SUM(if(workedById <= 1 AND wasResponded = 1,1,0)) as dropped, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR "+
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR "+
					"(manualSpam is null AND spamScore <= 0.5 )  or (manualSpam is null AND spamScore is null)),1,0)) as  notreviewdnospam "+
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
					"join profiles ON profiles.id = socialitems.profileId " +
					"WHERE socialitems.tenantId = ? AND startTime > ?  GROUP BY profileId, mediatype";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			// The same 30-day bound as the group version: now minus 2,592,000 seconds.
			odbcAccess.SetField(2, System.currentTimeMillis()/1000 - (24 * 3600 * 30) );
			log.debug("tenantId[%s]:  getWallboardProfilesTotals - query [%s]",tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			Map<Long, WallboardTotals> lvMapOfProfiles = new HashMap<Long, WallboardTotals>();

			while (r.next())
			{
				Long profileId = r.getLong("profileId");
				String profileName = r.getString("name");
				if (profileName != null && profileName.compareToIgnoreCase("null") != 0 && profileId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfProfiles.get(profileId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardProfilesTotals - adding profile [%s]",tenantId.toString(), r.getString("name"));
						lvWallboardTotals = new WallboardTotals(profileId,profileName);
						lvMapOfProfiles.put(profileId, lvWallboardTotals);
					}
					lvWallboardTotals.addDropped(mediatype, r.getInt("dropped"));
					lvWallboardTotals.addInProgress(mediatype, r.getInt("inProgress"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addNotReviewedSPAM(mediatype, r.getInt("notreviewdspam"));
					lvWallboardTotals.addNotReviewed(mediatype, r.getInt("notreviewdnospam"));					
				}
			}

			Long lvNow = System.currentTimeMillis()/1000;
			lvQuery = "SELECT profileId,profiles.name, SUM(if(wasResponded = 1,1,0)) as closed, mediatype " + 
					"FROM socialitems join profiles ON profiles.id = socialitems.profileId " +
					"LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
					"WHERE socialitems.tenantId = ?  AND  resDate BETWEEN ? AND ? GROUP BY profileId, mediatype";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardProfilesTotals - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				Long profileId = r.getLong("profileId");
				String profileName = r.getString("name");
				if (profileName != null && profileName.compareToIgnoreCase("null") != 0 && profileId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfProfiles.get(profileId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardProfilesTotals - adding profile [%s]",tenantId.toString(), r.getString("name"));
						lvWallboardTotals = new WallboardTotals(profileId,profileName);
						lvMapOfProfiles.put(profileId, lvWallboardTotals);
					}
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
				}
			}

			return lvMapOfProfiles;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardProfilesTotals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Marks the item as worked by the agent with the current time in seconds, saves it, then
	 * offers the assigned item to the agent's email through ACDMessages. Exceptions are logged,
	 * not rethrown; if the save throws, the offer is not sent.
	 */
	public static void informAgentOfAssignment(Long tenantId, SocialItem item, AgentData agentData )
	{
		try
		{
			item.setWorkedById(agentData.getAgentId());
			item.setAssignedTime(System.currentTimeMillis()/1000);

			SocialItems.saveItem(item);

			ACDMessages.offerAssignedItemToAgent(tenantId, item.getId(), agentData.getAgentEmail());
		}
		catch(Exception e)
		{
			Log5jImp.getInstance().exception(e, "informAgentOfAssignment - EXCEPTION ");
		}
	}
	/**
	 * Clears the item's worker and assigned time, saves it, puts it on the AutoPushBack queue and
	 * records the offer against the agent id, then asks ACDMessages to offer it to that agent.
	 * Only the final offer call is inside the try, so exceptions from saving or queueing reach the
	 * caller.
	 */
	public static void offerItemToAgentForAgentStickiness(Long tenantId, SocialItem item, AgentData agentData)
	{
		LoggerI log = Log5jImp.getInstance();

		// Zero values are saved before queueing, so the stored item carries no worker when it is
		// queued and tracked.
		item.setWorkedById(0L);
		item.setAssignedTime(0L);

		SocialItems.saveItem(item);
		log.debug("offerItemToAgentForAgentStickiness:adding to pushback queue");
		AutoPushBack.getInstance().addItemToQueue(item);
		log.debug("offerItemToAgentForAgentStickiness:tracking item");
		AutoPushBack.getInstance().trackOfferedItem(item, agentData.getAgentId());
		try
		{
			if (!ACDMessages.handleOfferItemToAgent(tenantId, item.getId(), agentData.getAgentId(), agentData.getAgentEmail(), 0L))
			{
				return;
			}
		}
		catch(Exception e)
		{
			log.debug("Exception offering the item!");
		}
	}

	/**
	 * Reads the freedomEnabled flag of a live tenant row and reports whether it is positive. A
	 * null or zero id, missing access, no matching row or any exception gives false.
	 */
	public static boolean isFreedomTenant(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		if (tenantId == null) return false;

		log.debug("");
		log.debug("Checking if tenant %s is freedom", tenantId);
		log.debug("");

		// Zero is rejected before any database work, after the null check that makes the unboxed
		// comparison possible.
		if (  tenantId == 0) return false;

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return false;

		try
		{
			String lvQuery =  "SELECT freedomEnabled FROM tenants WHERE id = ? AND deletiontime = 0  ";

			log.debug("checkFreedomTenant:  checkFreedomTenant query [%s] ", lvQuery);

			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			// A missing or deleted tenant yields no row and so false; the return still passes
			// through the finally.
			if (r.next() == false) { return false; }

			int lvRes = r.getInt("freedomEnabled");

			log.debug("");
			log.debug("   freedomEnabled %s",lvRes);
			log.debug("");

			return lvRes > 0;
		}
		catch (Exception e)
		{
			log.exception(e, "DBConnection:  checkFreedomTenant - EXCEPTION select");
			return false;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Answers the same question from profiles: true when any profile of the tenant has
	 * loadSocialIn90 above zero, false for a null or zero id, missing access, no row or any
	 * exception.
	 */
	public static boolean isFreedomTenantOLD(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		if (tenantId == null) return false;

		log.debug("");
		log.debug("Check if tenant %s is freedom", tenantId);
		log.debug("");

		if (  tenantId == 0) return false;

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		try
		{
			if (odbcAccess == null) return false;

			// With LIMIT 1 and the > 0 filter, any row found already holds a positive value, so
			// the check below only confirms it.
			String lvQuery =  "SELECT tenantid, loadSocialIn90 FROM profiles WHERE tenantid = ? AND loadSocialIn90 > 0 LIMIT 1  ";

			log.debug("checkFreedomTenant:  checkFreedomTenant query [%s] ", lvQuery);

			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();

			if (r.next() == false) { return false; }

			int lvRes = r.getInt("loadSocialIn90");

			log.debug("");
			log.debug("   loadSocialIn90 %s",lvRes);
			log.debug("");

			return lvRes > 0;
		}
		catch (Exception e)
		{
			log.exception(e, "DBConnection:  checkFreedomTenant - EXCEPTION select");
			return false;
		}
		finally
		{
			// Access is null-checked here because the null return inside the try also passes
			// through this finally.
			if (odbcAccess != null) odbcAccess.Disconnect();
		}
	}

	/**
	 * Builds per-group, per-mediatype wallboard counts for live profiles and groups in one report
	 * query and attaches the number of agents logged in to each group from
	 * getTotalAgentsLoggedInByGroup. Closed and abandoned count only items disposed of within the
	 * last hour; inQueue and assigned count current state with no time window. Returns null on
	 * missing access or any exception.
	 */
	public static Map<Long, WallboardTotals> getWallboardGroupTotals(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getWallboardGroupTotals ", tenantId.toString());

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);
		// Fetched before the access check, on its own report connection; a null map just means
		// every group gets 0 logged-in agents.
		Map<Long, Integer>  totalAgentsLoggedInByGroup = getTotalAgentsLoggedInByGroup(tenantId);

		if (odbcAccess == null)
		{
			log.error("Connection is null!!!!!");
			return null;
		}
		
		// Start of the one-hour window in seconds; queryStartTime only feeds the timing debug
		// line.
		long curTS = System.currentTimeMillis()/1000 - 3600; // 1 hour ago
		long queryStartTime = System.currentTimeMillis()/1000;
		
		try
		{
			// The two placeholders inside the closed and abandoned SUMs come before the tenant
			// placeholder in the WHERE clause, which fixes the binding order used below.
			String lvQuery = "SELECT   groups.id AS groupId, groups.name, mediatype, " +

	                "SUM(if(mediatype IS NOT NULL AND workedById IN (0,1) AND dispositionId in (-1,0,1) AND starttime >= 0,  1,0))   AS inQueue, " +
	                
	                "SUM(if(workedById > 1 AND dispositionId in (-1,0,1) AND starttime >= 0,  1,0))  " +
	                	    "\t     AS assigned, " +
	                	    
	                "SUM(if(workedById > 1  AND dispositionId > 1  AND dispositionTime > ?,  1,0)) " +
	                		 "\t\t AS closed, " +
	                		 
	                "SUM(if(workedById <= 1 AND dispositionId < -1 AND dispositionTime > ?,  1,0)) " +
	                		 "\t\t AS abandoned " +
	                		 
                " FROM socialitems  " +
                	    "JOIN profiles ON profiles.id = socialitems.profileId AND profiles.tenantid = socialitems.tenantid  " +
                	    "JOIN groups   ON profiles.groupId= groups.id   " +
                "WHERE    socialitems.tenantId = ? AND profiles.deletionTime = 0 AND groups.deletionTime = 0 " +
                "GROUP BY groupid,mediatype  ORDER by groups.name";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, curTS);
			odbcAccess.SetField(2, curTS);			
			odbcAccess.SetField(3, tenantId);
			log.debug("");
			log.debug("getWallboard-GROUPS-Totals lvQuery [%s]", lvQuery);
			log.debug("getWallboard-GROUPS-Totals params  [%s][%s]", curTS, tenantId);
			log.debug("");
			ResultSet r = odbcAccess.Select();
			int total = 0;
			
			Map<Long, WallboardTotals> lvMapOfGroups = new HashMap<Long, WallboardTotals>();
			log.debug("  - Groups:totalquerytime %s",(System.currentTimeMillis()/1000) - queryStartTime);

			while (r.next())
			{
				// Reset per row so a group missing from the login map gets 0 rather than the
				// previous group's count.
				total = 0;
				Long groupId = r.getLong("groupId");
				String groupName = r.getString("name");
				// Rows with a NULL or "null" group name or a non-positive group id are skipped.
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0 && groupId > 0)
				{
					if (totalAgentsLoggedInByGroup != null && totalAgentsLoggedInByGroup.get(groupId) != null) total = totalAgentsLoggedInByGroup.get(groupId);
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfGroups.get(groupId);
					if (lvWallboardTotals == null)
					{
						lvWallboardTotals = new WallboardTotals(groupId,groupName);
						lvMapOfGroups.put(groupId, lvWallboardTotals);
					}
					lvWallboardTotals.addAbandoned(mediatype, r.getInt("abandoned"));
					lvWallboardTotals.addInQueue(mediatype, r.getInt("inQueue"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
					// Called once per result row, so a group with rows for three mediatypes passes
					// its logged-in count three times; how repeats combine is up to
					// WallboardTotals.
					lvWallboardTotals.addTotalActiveUsers(total);
				}
			}
			return lvMapOfGroups;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Per-profile counterpart of getWallboardGroupTotals(Long): the same four counters and
	 * one-hour window for closed and abandoned, live profiles only, and no logged-in agent figure.
	 * Returns null on missing access or any exception.
	 */
	public static Map<Long, WallboardTotals> getWallboardProfilesTotals(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null)
		{
			log.error("Connection is null!!!!!");
			return null;
		}
		
		long curTS = System.currentTimeMillis()/1000 - 3600; // 1 hour ago
		long queryStartTime = System.currentTimeMillis()/1000;
		

		try
		{
			String lvQuery = "SELECT   profileId, profiles.name, mediatype, " +

	                "SUM(if(mediatype IS NOT NULL AND workedById IN (0,1) AND dispositionId in (-1,0,1) AND starttime >= 0,  1,0)) " +
	                	   "AS inQueue, " +
	                	   
	                "SUM(if(workedById > 1 AND dispositionId in (-1,0,1) AND starttime >= 0,  1,0)) " +
	                	    "\tAS assigned, " +
	                	    
	                "SUM(if(workedById > 1  AND dispositionId > 1  AND dispositionTime > ?,  1,0)) " +
	                		 "\tAS closed, " +
	                		 
	                "SUM(if(workedById <= 1 AND dispositionId < -1 AND dispositionTime > ?,  1,0)) " +
	                		 "\tAS abandoned " +
	                		 
	            " FROM socialitems  " +
	                	    "JOIN profiles ON profiles.id = socialitems.profileId AND profiles.tenantid = socialitems.tenantid  " +
	                	    "WHERE socialitems.tenantId = ? AND profiles.deletionTime = 0 " +
	            " GROUP BY profileId, mediatype ORDER by profiles.name";

			log.debug("");
			log.debug("getWallboard-PROFILES-Totals lvQuery [%s]", lvQuery);
			log.debug("getWallboard-PROFILES-Totals params  [%s][%s]", curTS, tenantId);
			log.debug("");

			// Indices 1 and 2 take the window start for the closed and abandoned SUMs and index 3
			// the tenant, following the order of the placeholders in the text.
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, curTS);
			odbcAccess.SetField(2, curTS);			
			odbcAccess.SetField(3, tenantId);

			ResultSet r = odbcAccess.Select();

			Map<Long, WallboardTotals> lvMapOfProfiles = new HashMap<Long, WallboardTotals>();
			
			log.debug("  - Profiles:totalquerytime %s",(System.currentTimeMillis()/1000) - queryStartTime);

			while (r.next())
			{
				Long profileId = r.getLong("profileId");
				String profileName = r.getString("name");
				
				// Rows with a NULL or "null" profile name or a non-positive profile id are
				// skipped; each further row for a profile adds that mediatype's counts.
				if (profileName != null && profileName.compareToIgnoreCase("null") != 0 && profileId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfProfiles.get(profileId);
					if (lvWallboardTotals == null)
					{
						lvWallboardTotals = new WallboardTotals(profileId,profileName);
						lvMapOfProfiles.put(profileId, lvWallboardTotals);
					}
					lvWallboardTotals.addAbandoned(mediatype, r.getInt("abandoned"));
					lvWallboardTotals.addInQueue(mediatype, r.getInt("inQueue"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
				}
			}
			return lvMapOfProfiles;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboard-PROFILES-Totals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Same queries and merging as getWallboardGroupTotals_OLD: 30-day group totals by mediatype
	 * from the report connection, then closed counts from the last 24 hours added only to groups
	 * found by the first query. Returns null on any failure.
	 */
	public static Map<Long, WallboardTotals> getWallboardGroupTotals_cox(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getWallboardGroupTotals ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{
			String lvQuery = "SELECT   groups.id, groups.name, mediatype, " +
					"SUM(if(workedById in (0,1) AND dispositionId in (-1,0,1),1,0)) as inQueue, " +
					"SUM(if(workedById <= 1 AND wasResponded = 1 AND dispositionId < -1,1,0)) as dropped, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned," +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND (  (manualSpam is not null AND manualSpam = 1) OR " +
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR " +
					"(manualSpam is null AND spamScore <= 0.5 ) OR (manualSpam is null AND spamScore is null) ),1,0)) as  notreviewdnospam " +
					"FROM socialitems  LEFT JOIN socialitemstags ON socialitemstags.socialitemId = socialitems.id   "+
					"JOIN profiles ON profiles.id = socialitems.profileId  JOIN groups   " +
					"ON profiles.groupId= groups.id   WHERE  socialitems.tenantId = ? " +
					"AND startTime > ?  GROUP BY groups.id, mediatype ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			// Start bound is now minus 2,592,000 seconds, 30 days back, compared with startTime.
			odbcAccess.SetField(2, System.currentTimeMillis()/1000 - (24 * 3600 * 30) );
			log.debug("tenantId[%s]:  getWallboardGroupTotals - query [%s]",tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			Map<Long, WallboardTotals> lvMapOfGroups = new HashMap<Long, WallboardTotals>();

			while (r.next())
			{
				Long groupId = r.getLong("id");
				String groupName = r.getString("name");
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0 && groupId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfGroups.get(groupId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardGroupsTotals - adding profile [%s]",tenantId.toString(), groupName);
						lvWallboardTotals = new WallboardTotals(groupId,groupName);
						lvMapOfGroups.put(groupId, lvWallboardTotals);
					}
					lvWallboardTotals.addDropped(mediatype, r.getInt("dropped"));
					lvWallboardTotals.addInProgress(mediatype, r.getInt("inProgress"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addNotReviewedSPAM(mediatype, r.getInt("notreviewdspam"));
					lvWallboardTotals.addNotReviewed(mediatype, r.getInt("notreviewdnospam"));
					lvWallboardTotals.addInQueue(mediatype, r.getInt("inQueue"));
				}
			}

			Long lvNow = System.currentTimeMillis() / 1000;
			lvQuery = "SELECT   profiles.groupId,SUM(if(wasResponded = 1,1,0)) as closed, mediatype, groups.name FROM socialitems "+ 
					" join profiles ON profiles.id = socialitems.profileId join groups ON profiles.groupId= groups.id " +
					" WHERE socialitems.tenantId = ? AND resDate BETWEEN ? AND ? GROUP BY profiles.groupId,mediatype ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardGroupTotals - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				Long groupId = r.getLong("groupId");
				String groupName = r.getString("name");
				
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0 && groupId > 0)
				{
				
					WallboardTotals lvWallboardTotals = lvMapOfGroups.get(groupId);
					// Groups that only have closed items in the last 24 hours are not added.
					if (lvWallboardTotals == null) continue;

					int mediatype = r.getInt("mediatype");
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
				}
			}

			return lvMapOfGroups;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Same two queries as getWallboardProfilesTotals_OLD, except that the first aliases
	 * profiles.name as name explicitly; profiles with only closed items get a new entry in the
	 * second loop. Returns null on any failure.
	 */
	public static Map<Long, WallboardTotals> getWallboardProfilesTotals_cox(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getWallboardProfilesTotals ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardProfilesTotals - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{
			String lvQuery = "SELECT   profileId, profiles.name as name, mediatype, " +
					"SUM(if(workedById <= 1 AND wasResponded = 1,1,0)) as dropped, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR "+
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR "+
					"(manualSpam is null AND spamScore <= 0.5 )  or (manualSpam is null AND spamScore is null)),1,0)) as  notreviewdnospam "+
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
					"join profiles ON profiles.id = socialitems.profileId " +
					"WHERE socialitems.tenantId = ? AND startTime > ?  GROUP BY profileId, mediatype";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, System.currentTimeMillis()/1000 - (24 * 3600 * 30) );
			log.debug("tenantId[%s]:  getWallboardProfilesTotals - query [%s]",tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			Map<Long, WallboardTotals> lvMapOfProfiles = new HashMap<Long, WallboardTotals>();

			while (r.next())
			{
				Long profileId = r.getLong("profileId");
				String profileName = r.getString("name");
				if (profileName != null && profileName.compareToIgnoreCase("null") != 0 && profileId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfProfiles.get(profileId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardProfilesTotals - adding profile [%s]",tenantId.toString(), r.getString("name"));
						lvWallboardTotals = new WallboardTotals(profileId,profileName);
						lvMapOfProfiles.put(profileId, lvWallboardTotals);
					}
					lvWallboardTotals.addDropped(mediatype, r.getInt("dropped"));
					lvWallboardTotals.addInProgress(mediatype, r.getInt("inProgress"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addNotReviewedSPAM(mediatype, r.getInt("notreviewdspam"));
					lvWallboardTotals.addNotReviewed(mediatype, r.getInt("notreviewdnospam"));					
				}
			}

			Long lvNow = System.currentTimeMillis()/1000;
			lvQuery = "SELECT profileId,profiles.name, SUM(if(wasResponded = 1,1,0)) as closed, mediatype " + 
					"FROM socialitems join profiles ON profiles.id = socialitems.profileId " +
					"LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
					"WHERE socialitems.tenantId = ?  AND  resDate BETWEEN ? AND ? GROUP BY profileId, mediatype";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardProfilesTotals - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				Long profileId = r.getLong("profileId");
				String profileName = r.getString("name");
				if (profileName != null && profileName.compareToIgnoreCase("null") != 0 && profileId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfProfiles.get(profileId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardProfilesTotals - adding profile [%s]",tenantId.toString(), r.getString("name"));
						lvWallboardTotals = new WallboardTotals(profileId,profileName);
						lvMapOfProfiles.put(profileId, lvWallboardTotals);
					}
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
				}
			}

			return lvMapOfProfiles;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardProfilesTotals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Reads the user's activelogins row and returns the ids listed in its groups JSON, e.g.
	 * [{"id":4},{"id":9}] gives [4, 9]. No row gives an empty list, null access gives null, and a
	 * parse error returns the ids read so far.
	 */
	public static List<Long> loadAgentActiveGroups(Long tenantId, Long userId)
	{
		LoggerI  log = Log5jImp.getInstance();
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) return null;
		
		List<Long> listOfGroups = new LinkedList<Long>();
		
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT groups FROM activelogins  WHERE tenantId = ? AND userId = ?");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, userId);
				
			ResultSet r = odbcAccess.Select();
			// Only the first matching row is read, even if the user has several.
			if (r.next())
			{
				String groups = r.getString("groups");
				JSONArray jsonArray = new JSONArray(groups);
				JSONObject item;
				
				for(int i=0;i < jsonArray.length();i++)
				{
					item  = jsonArray.getJSONObject(i);
					
					Long groupid = item.getLong("id");
					log.debug("loadAgentActiveGroups: Adding GroupId[%d]",groupid);					
					listOfGroups.add(groupid);
				}
			}
		}
		catch(Exception e)
		{
			log.exception(e, "EXCEPTION: loadAgentActiveGroups");
			return listOfGroups;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
		return listOfGroups;
	}
	
	/**
	 * Counts, per group id, the tenant's activelogins rows created in the last 12 hours whose
	 * groups JSON lists that group. Each listed id adds one, e.g. two logins listing groups [4, 7]
	 * and [4] give {4: 2, 7: 1}. Returns null on any failure.
	 */
	public  static Map<Long,Integer> getTotalAgentsLoggedInByGroup  (Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getTotalAgentsLoggedInByGroup ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getTotalAgentsLoggedInByGroup - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) return null;

		long groupId = 0; 
		Map<Long,Integer> lvMapOfgroups = new HashMap<Long,Integer>();
		
		try
		{
			long lvNow = System.currentTimeMillis()/1000;
			String lvQuery = "SELECT groups FROM activelogins  WHERE tenantId = ? AND creationtime > ?";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			// The lower bound is now minus 12 * 3600 = 43,200 seconds, i.e. 12 hours back.
			odbcAccess.SetField(2, lvNow - (12 * 3600L));
			
			ResultSet r = odbcAccess.Select();
			Integer total_obj = null;
			JSONObject item = null;
			String groups = null;
			JSONArray jsonArray  = null;
			
			while(r.next())
			{
				groups = r.getString("groups");
				// Each row's groups text must be a JSON array of objects with a numeric id; one
				// unreadable row aborts the whole count and returns null.
				jsonArray = new JSONArray(groups);
				
				for(int i=0;i < jsonArray.length();i++)
				{
					item  = jsonArray.getJSONObject(i);
					groupId = item.getLong("id");
					
					total_obj = lvMapOfgroups.get(groupId);
					// The first sighting of a group starts at 1 and later ones increment; the new
					// Integer is put back because boxed values are immutable.
					if (total_obj == null)
					{
						total_obj = 1;
					}
					else
					{
						total_obj += 1;
					}
					
					log.debug(" -- Group [%s] total [%s]", groupId,total_obj);
					lvMapOfgroups.put(groupId,total_obj);
				}
			}
			
			return lvMapOfgroups;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Counts logged-in users per group by joining every activelogins row of the tenant with
	 * groupusers on userid, with no time window. COUNT counts joined rows, so a user with two
	 * activelogins rows is counted twice in each of their groups.
	 */
	public static Map<Long,Integer> getTotalAgentsLoggedInByGroup_old  (Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getTotalAgentsLoggedInByGroup ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getTotalAgentsLoggedInByGroup - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) return null;

		long groupId = 0; 
		int total  = 0; 
		Map<Long,Integer> lvMapOfgroups = new HashMap<Long,Integer>();
		
		try
		{

			String lvQuery = "SELECT     g.groupid as groupid, COUNT(a.userid) as total FROM "+ 
							 "    activelogins a,     groupusers g WHERE "+ 
							 "    a.tenantid = ?  AND a.userid = g.userid GROUP BY g.groupid ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			
			ResultSet r = odbcAccess.Select();
			
			while(r.next())
			{
				groupId = r.getLong("groupid");				
				total = r.getInt("total");
				lvMapOfgroups.put(groupId,total);
			}
			
			return lvMapOfgroups;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	/**
	 * Builds 30-day group totals by mediatype like getWallboardGroupTotals_OLD, but over the read
	 * connection and with no inQueue column, then adds closed counts for the last 24 hours only to
	 * groups found by the first query. Returns null on any failure.
	 */
	public static Map<Long, WallboardTotals> getWallboardGroupTotals_standalone(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("   >>> tenantId[%s]:  getWallboardGroupTotals standalone ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals - EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{

			String lvQuery = "SELECT   groups.id,groups.name,mediatype, " +
					"SUM(if(workedById <= 1 AND wasResponded = 1,1,0)) as dropped, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned,"+
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND (  (manualSpam is not null AND manualSpam = 1) OR "+
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, "+
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR "+
					"(manualSpam is null AND spamScore <= 0.5 ) OR (manualSpam is null AND spamScore is null) ),1,0)) as  notreviewdnospam "+
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
					" join profiles ON profiles.id = socialitems.profileId " +
					"join groups ON profiles.groupId= groups.id  WHERE socialitems.tenantId = ? AND startTime > ? GROUP BY groups.id,mediatype ";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			// Start bound is now minus 2,592,000 seconds, 30 days back.
			odbcAccess.SetField(2, System.currentTimeMillis()/1000 - (24 * 3600 * 30) );
			log.debug("tenantId[%s]:  getWallboardGroupTotals - query [%s]",tenantId.toString(), lvQuery);
			ResultSet r = odbcAccess.Select();

			Map<Long, WallboardTotals> lvMapOfGroups = new HashMap<Long, WallboardTotals>();

			while (r.next())
			{
				Long groupId = r.getLong("id");
				String groupName = r.getString("name");
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0 && groupId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfGroups.get(groupId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardGroupsTotals - adding profile [%s]",tenantId.toString(), groupName);
						lvWallboardTotals = new WallboardTotals(groupId,groupName);
						lvMapOfGroups.put(groupId, lvWallboardTotals);
					}
					lvWallboardTotals.addDropped(mediatype, r.getInt("dropped"));
					lvWallboardTotals.addInProgress(mediatype, r.getInt("inProgress"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addNotReviewedSPAM(mediatype, r.getInt("notreviewdspam"));
					lvWallboardTotals.addNotReviewed(mediatype, r.getInt("notreviewdnospam"));

				}
			}

			Long lvNow = System.currentTimeMillis() / 1000;
			lvQuery = "SELECT   profiles.groupId,SUM(if(wasResponded = 1,1,0)) as closed, mediatype, groups.name FROM socialitems "+ 
					" join profiles ON profiles.id = socialitems.profileId join groups ON profiles.groupId= groups.id " +
					" WHERE socialitems.tenantId = ? AND resDate BETWEEN ? AND ? GROUP BY profiles.groupId,mediatype ";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardGroupTotals standalone - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				Long groupId = r.getLong("groupId");
				String groupName = r.getString("name");
				// Only named groups with a positive id that already exist in the map receive a
				// closed count.
				if (groupName != null && groupName.compareToIgnoreCase("null") != 0 && groupId > 0)
				{
					WallboardTotals lvWallboardTotals = lvMapOfGroups.get(groupId);
					if (lvWallboardTotals == null) continue;

					int mediatype = r.getInt("mediatype");
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
				}
			}

			return lvMapOfGroups;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardGroupTotals standalone - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Same two queries as getWallboardProfilesTotals_OLD on the report connection: 30-day counts
	 * per profile and mediatype, then closed counts for the last 24 hours. The second loop adds
	 * entries for profiles that only have closed items, and any failure returns null.
	 */
	public static Map<Long, WallboardTotals> getWallboardProfilesTotals_standalone(Long tenantId)
	{
		LoggerI  log = Log5jImp.getInstance();

		log.debug("tenantId[%s]:  getWallboardProfilesTotals standalone ", tenantId.toString());

		try
		{
			Class.forName( "com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardProfilesTotals standalone- EXCEPTION drive name", tenantId.toString());
			return null;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) return null;

		try
		{
			String lvQuery = "SELECT   profileId,profiles.name,mediatype, " +
					"SUM(if(workedById <= 1 AND wasResponded = 1,1,0)) as dropped, " +
					"SUM(if(dispositionId > 0 AND wasResponded = 0,1,0)) as inProgress, " +
					"SUM(if(workedById > 1 AND wasResponded <= 0 AND dispositionId <= 0 ,1,0)) as assigned, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 1) OR "+
					"(manualSpam is null AND spamScore > 0.5 )),1,0)) as  notreviewdspam, " +
					"SUM(if(workedById <= 1 AND wasResponded = 0 AND dispositionId <= 0 AND ( (manualSpam is not null AND manualSpam = 0) OR "+
					"(manualSpam is null AND spamScore <= 0.5 )  or (manualSpam is null AND spamScore is null)),1,0)) as  notreviewdnospam "+
					"FROM socialitems LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "+
					"join profiles ON profiles.id = socialitems.profileId " +
					"WHERE socialitems.tenantId = ? AND startTime > ?  GROUP BY profileId, mediatype";

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, System.currentTimeMillis()/1000 - (24 * 3600 * 30) );
			log.debug("tenantId[%s]:  getWallboardProfilesTotals standalone - query [%s]",tenantId.toString(), lvQuery);

			ResultSet r = odbcAccess.Select();

			Map<Long, WallboardTotals> lvMapOfProfiles = new HashMap<Long, WallboardTotals>();

			while (r.next())
			{
				Long profileId = r.getLong("profileId");
				String profileName = r.getString("name");
				if (profileName != null && profileName.compareToIgnoreCase("null") != 0 && profileId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfProfiles.get(profileId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardProfilesTotals standalone - adding profile [%s]",tenantId.toString(), r.getString("name"));
						lvWallboardTotals = new WallboardTotals(profileId,profileName);
						lvMapOfProfiles.put(profileId, lvWallboardTotals);
					}
					lvWallboardTotals.addDropped(mediatype, r.getInt("dropped"));
					lvWallboardTotals.addInProgress(mediatype, r.getInt("inProgress"));
					lvWallboardTotals.addAssigned(mediatype, r.getInt("assigned"));
					lvWallboardTotals.addNotReviewedSPAM(mediatype, r.getInt("notreviewdspam"));
					lvWallboardTotals.addNotReviewed(mediatype, r.getInt("notreviewdnospam"));					
				}
			}

			Long lvNow = System.currentTimeMillis()/1000;
			lvQuery = "SELECT profileId,profiles.name, SUM(if(wasResponded = 1,1,0)) as closed, mediatype " + 
					"FROM socialitems join profiles ON profiles.id = socialitems.profileId " +
					"LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id  " +
					"WHERE socialitems.tenantId = ?  AND  resDate BETWEEN ? AND ? GROUP BY profileId, mediatype";
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, lvNow - 86400);
			odbcAccess.SetField(3, lvNow);

			log.debug("tenantId[%s]:  getWallboardProfilesTotals standalone - query [%s]",tenantId.toString(), lvQuery);

			r = odbcAccess.Select();

			while (r.next())
			{
				Long profileId = r.getLong("profileId");
				String profileName = r.getString("name");
				// Rows with a NULL or "null" profile name or a non-positive id are skipped, as in
				// the first loop.
				if (profileName != null && profileName.compareToIgnoreCase("null") != 0 && profileId > 0)
				{
					int mediatype = r.getInt("mediatype");
					WallboardTotals lvWallboardTotals = lvMapOfProfiles.get(profileId);
					if (lvWallboardTotals == null)
					{
						log.debug("tenantId[%s]:  getWallboardProfilesTotals standalone - adding profile [%s]",tenantId.toString(), r.getString("name"));
						lvWallboardTotals = new WallboardTotals(profileId,profileName);
						lvMapOfProfiles.put(profileId, lvWallboardTotals);
					}
					lvWallboardTotals.addClosed(mediatype, r.getInt("closed"));
				}
			}

			return lvMapOfProfiles;
		}
		catch (Exception e)
		{
			log.exception(e, "tenantId[%s]:  getWallboardProfilesTotals standalone - EXCEPTION ",tenantId.toString());
			return null;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
}
