package com.sococare.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One account (handle) of an author on a network: a row of authoraccounts, whose id is the author
 * id (socialitems.personId) and whose type is one of the ACCOUNT_* sources below. The same strings
 * are stored as socialitems.source for the items coming from that network.
 */
public class AuthorAccount
{
	/**
	 * These strings are stored as authoraccounts.type and socialitems.source. Changing one breaks
	 * matching with rows already written under it.
	 */
	public static final String ACCOUNT_TWITTER = "Twitter";
	public static final String ACCOUNT_FACEBOOK = "Facebook";
	public static final String ACCOUNT_FACEBOOK_PM = "Facebook PM";
	public static final String ACCOUNT_TELLIGENT_BLOG = "Telligent Blog";
	public static final String ACCOUNT_TELLIGENT_FORUM = "Telligent Forum";
	public static final String ACCOUNT_TELLIGENT_WIKI = "Telligent Wiki";
	public static final String ACCOUNT_TELLIGENT_STATUS = "Telligent Status";
	public static final String ACCOUNT_CHAT = "Chat";
	public static final String ACCOUNT_EMAIL = "Email";

	private static final String[] ACCOUNT_TYPES = { ACCOUNT_TWITTER, ACCOUNT_FACEBOOK, ACCOUNT_FACEBOOK_PM, ACCOUNT_TELLIGENT_BLOG,
			ACCOUNT_TELLIGENT_FORUM, ACCOUNT_TELLIGENT_WIKI, ACCOUNT_TELLIGENT_STATUS, ACCOUNT_CHAT, ACCOUNT_EMAIL };

	/**
	 * The query ends with "id in ", so a parenthesised placeholder list must follow. The aliases
	 * handleId and handleName are the labels createAccountFromResultSet reads.
	 */
	private static final String SQL_SELECT_ACCOUNTS = "SELECT id,type,user as handleId,fullname as handleName,imageURL,profileURL,relation FROM authoraccounts WHERE tenantId = ? AND id in ";

	private String authorId = null;
	private String type = null;
	private String handleId = null;
	private String handleName = null;
	private String imageURL = null;
	private String profileURL = null;
	private int relation = 0;

	public AuthorAccount()
	{
	}

	/**
	 * The canonical ACCOUNT_* string for a type sent by a client, ignoring case ("twitter" gives
	 * "Twitter"); null when the type is none of them.
	 */
	public static String getTypeFromString(String type)
	{
		if (type == null)
			return null;

		for (String lvType : ACCOUNT_TYPES)
		{
			// The input is trimmed, so " twitter " also gives "Twitter".
			if (lvType.equalsIgnoreCase(type.trim()))
				return lvType;
		}
		return null;
	}

	/**
	 * The accounts of the authors in quotedIdList ("'-100','id1','id2'", quotes doubled and
	 * backslashes escaped inside the values), keyed by author id. The ids are bound as parameters.
	 * Never null: an error or no row gives an empty map. username is only logged.
	 */
	public static Map<String, List<AuthorAccount>> getAccounts(String username, Long tenantId, String quotedIdList)
	{
		return getAccounts(username, tenantId, splitIdList(quotedIdList));
	}

	/**
	 * The accounts of one author; empty when none or on error.
	 */
	static List<AuthorAccount> getAccountsOfAuthor(Long tenantId, String authorId)
	{
		List<String> lvIds = new ArrayList<String>();
		lvIds.add(authorId);
		List<AuthorAccount> lvList = getAccounts("", tenantId, lvIds).get(authorId);
		// A fresh list is returned when the author has none, so callers may add to it.
		return (lvList == null) ? new ArrayList<AuthorAccount>() : lvList;
	}

	private static Map<String, List<AuthorAccount>> getAccounts(String username, Long tenantId, List<String> lvIds)
	{
		LoggerI log = Log5jImp.getInstance();
		Map<String, List<AuthorAccount>> lvMapOfAccounts = new HashMap<String, List<AuthorAccount>>();
		// An empty list would still build "( ? )", leaving that placeholder unbound.
		if (lvIds.isEmpty())
			return lvMapOfAccounts;

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return lvMapOfAccounts;

		try
		{
			// For example, 3 ids give "( ?,?,? )". tenantId is parameter 1 and the ids are
			// parameters 2 to 4.
			StringBuilder lvParams = new StringBuilder("( ?");
			for (int i = 1; i < lvIds.size(); i++)
				lvParams.append(",?");
			lvParams.append(" )");

			log.debug("AuthorAccount::getAccounts user[%s] authors[%d]", username, lvIds.size());
			odbcAccess.CreatePrepareStatement(SQL_SELECT_ACCOUNTS + lvParams.toString());
			odbcAccess.SetField(1, tenantId);
			int lvIndex = 2;
			for (String lvId : lvIds)
				odbcAccess.SetField(lvIndex++, lvId);

			ResultSet r = odbcAccess.Select();
			// An id given twice is bound twice, but each row comes back once. Authors without
			// accounts get no key in the map.
			while (r.next())
			{
				AuthorAccount lvAccount = createAccountFromResultSet(r);
				List<AuthorAccount> lvList = lvMapOfAccounts.get(lvAccount.getAuthorId());
				if (lvList == null)
				{
					lvList = new ArrayList<AuthorAccount>();
					lvMapOfAccounts.put(lvAccount.getAuthorId(), lvList);
				}
				lvList.add(lvAccount);
			}
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorAccount::getAccounts - EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return lvMapOfAccounts;
	}

	/**
	 * The author id (person id) owning an account with this handle: authoraccounts.user equal to
	 * handleId, or a non-empty handleName equal to authoraccounts.fullname, whatever the type. Null
	 * when there is none or on error.
	 */
	public static String authorAccountExistsInDB(Long tenantId, String handleId, String handleName)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("AuthorAccount::authorAccountExistsInDB handleId[%s] handleName[%s]", handleId, handleName);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try
		{
			// A null handleName becomes '', which the "? <> ''" guard needs. Without it, an empty
			// name would match every account whose fullname is empty.
			String lvHandleName = (handleName == null) ? "" : handleName;
			// The name is bound as both the third and the fourth parameter because the statement
			// uses it twice. With LIMIT 1 and no ORDER BY, the match returned among several is not
			// defined.
			odbcAccess.CreatePrepareStatement("SELECT id FROM authoraccounts WHERE tenantId = ? AND ( user = ? OR ( ? <> '' AND fullname = ? ) ) LIMIT 1");
			odbcAccess.SetField(1, tenantId);
			// A null handleId is bound as '' and then matches only accounts whose user is empty.
			odbcAccess.SetField(2, handleId == null ? "" : handleId);
			odbcAccess.SetField(3, lvHandleName);
			odbcAccess.SetField(4, lvHandleName);
			ResultSet r = odbcAccess.Select();
			if (r.next())
				return r.getString("id");
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorAccount::authorAccountExistsInDB - EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * Stores the social relation (friendship state) of the author's account of this type. Returns
	 * the rows changed, <=0 on error or no such account.
	 */
	public static int updateAccountRelation(Long tenantId, String authorId, int relation, String type)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("AuthorAccount::updateAccountRelation authorId[%s] relation[%d] type[%s]", authorId, relation, type);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try
		{
			// type is compared with the stored string, so pass the ACCOUNT_* value. Every account
			// of this author with that type changes.
			odbcAccess.CreatePrepareStatement("UPDATE authoraccounts SET relation = ? WHERE tenantId = ? AND id = ? AND type = ?");
			odbcAccess.SetField(1, relation);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, authorId);
			odbcAccess.SetField(4, type);
			return odbcAccess.InsertUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorAccount::updateAccountRelation - EXCEPTION update");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return -1;
	}

	/**
	 * Updates the handle, name and URLs of the stored account of this type of authorId (the
	 * relation is left as stored). Returns the rows matched, <=0 when there is no such account or
	 * on error; the callers then insert it with saveAccount.
	 */
	public int updateAccount(Long tenantId, String authorId)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("AuthorAccount::updateAccount authorId[%s] type[%s] handleId[%s]", authorId, type, handleId);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try
		{
			// relation is not in SET, so a relation written by updateAccountRelation survives a
			// profile refresh.
			odbcAccess.CreatePrepareStatement("UPDATE authoraccounts SET user = ?, fullname = ?, imageURL = ?, profileURL = ? WHERE tenantId = ? AND id = ? AND type = ?");
			odbcAccess.SetField(1, handleId);
			odbcAccess.SetField(2, handleName);
			odbcAccess.SetField(3, imageURL);
			odbcAccess.SetField(4, profileURL);
			odbcAccess.SetField(5, tenantId);
			odbcAccess.SetField(6, authorId);
			odbcAccess.SetField(7, type);
			return odbcAccess.InsertUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorAccount::updateAccount - EXCEPTION update");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return -1;
	}

	/**
	 * Inserts this account under authorId. Returns the rows inserted, <=0 on error.
	 */
	public int saveAccount(Long tenantId, String authorId)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("AuthorAccount::saveAccount authorId[%s] type[%s] handleId[%s]", authorId, type, handleId);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try
		{
			// relation is this object's value, 0 unless set. Nothing here checks for an existing
			// account of the same type.
			odbcAccess.CreatePrepareStatement("INSERT INTO authoraccounts (id, tenantId, type, user, fullname, imageURL, profileURL, relation) VALUES (?,?,?,?,?,?,?,?)");
			odbcAccess.SetField(1, authorId);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, type);
			odbcAccess.SetField(4, handleId);
			odbcAccess.SetField(5, handleName);
			odbcAccess.SetField(6, imageURL);
			odbcAccess.SetField(7, profileURL);
			odbcAccess.SetField(8, relation);
			return odbcAccess.InsertUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorAccount::saveAccount - EXCEPTION insert");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return -1;
	}

	/**
	 * The account as sent to the consoles; null fields are left out.
	 */
	public JSONObject toJSON()
	{
		JSONObject lvAccount = new JSONObject();
		try
		{
			lvAccount.put("authorId", authorId);
			lvAccount.put("type", type);
			lvAccount.put("handleId", handleId);
			lvAccount.put("handleName", handleName);
			lvAccount.put("imageURL", imageURL);
			lvAccount.put("profileURL", profileURL);
			// relation is an int, so this key is always present.
			lvAccount.put("relation", relation);
		}
		catch (Exception e)
		{
			Log5jImp.getInstance().exception(e, "AuthorAccount::toJSON - EXCEPTION");
		}
		return lvAccount;
	}

	private static AuthorAccount createAccountFromResultSet(ResultSet r) throws Exception
	{
		AuthorAccount lvAccount = new AuthorAccount();
		lvAccount.setAuthorId(r.getString("id"));
		lvAccount.setType(r.getString("type"));
		lvAccount.setHandleId(r.getString("handleId"));
		lvAccount.setHandleName(r.getString("handleName"));
		lvAccount.setImageURL(r.getString("imageURL"));
		lvAccount.setProfileURL(r.getString("profileURL"));
		// getInt gives 0 for a NULL relation.
		lvAccount.setRelation(r.getInt("relation"));
		return lvAccount;
	}

	/**
	 * Splits "'a','b''c', d" into [a, b'c, d]: inside quotes a backslash takes the next character
	 * literally and a doubled quote stands for one quote. Null or blank input gives an empty list.
	 */
	private static List<String> splitIdList(String quotedIdList)
	{
		// For example, "'-100','a\'b','c''d', e" gives [-100, a'b, c'd, e]. An unterminated quote
		// takes the rest of the text as the value.
		List<String> lvValues = new ArrayList<String>();
		if (quotedIdList == null)
			return lvValues;

		String lvText = quotedIdList.trim();
		StringBuilder lvValue = new StringBuilder();
		boolean inQuotes = false;
		boolean wasQuoted = false;
		// Outside quotes, whitespace is dropped and other characters are kept, so unquoted ids
		// also work; 'a'b gives ab.
		for (int i = 0; i < lvText.length(); i++)
		{
			char c = lvText.charAt(i);
			if (inQuotes)
			{
				// A backslash as the last character has nothing to escape and is kept.
				if (c == '\\' && i + 1 < lvText.length())
					lvValue.append(lvText.charAt(++i));
				else if (c == '\'' && i + 1 < lvText.length() && lvText.charAt(i + 1) == '\'')
				{
					lvValue.append(c);
					i++;
				}
				else if (c == '\'')
					inQuotes = false;
				else
					lvValue.append(c);
			}
			else if (c == '\'')
			{
				inQuotes = true;
				wasQuoted = true;
			}
			else if (c == ',')
			{
				lvValues.add(lvValue.toString());
				lvValue.setLength(0);
				wasQuoted = false;
			}
			else if (!Character.isWhitespace(c))
				lvValue.append(c);
		}
		// A quoted empty value or a trailing comma still yields an empty string; only blank input
		// yields nothing. For example, "'x',,'y'" gives [x, , y].
		if (lvValue.length() > 0 || wasQuoted || !lvValues.isEmpty())
			lvValues.add(lvValue.toString());
		return lvValues;
	}

	public String getAuthorId()
	{
		return authorId;
	}

	public void setAuthorId(String authorId)
	{
		this.authorId = authorId;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getHandleId()
	{
		return handleId;
	}

	public void setHandleId(String handleId)
	{
		this.handleId = handleId;
	}

	public String getHandleName()
	{
		return handleName;
	}

	public void setHandleName(String handleName)
	{
		this.handleName = handleName;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public void setProfileURL(String profileURL)
	{
		this.profileURL = profileURL;
	}

	public void setRelation(int relation)
	{
		this.relation = relation;
	}
}
