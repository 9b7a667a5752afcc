/*
 * Builds a chat request from a JSON body, turning tenant, profile and group names into ids and
 * attaching optional custom fields and author data. parseNewChatRequest is the entry point. It
 * resolves each id in turn and returns null as soon as one cannot be found. It then constructs the
 * request and calls checkIfContactExists. When an author's email already has a live row in the
 * author table, the author takes that row's id and is marked to load from the database. The custom
 * field list feeds both the JSON export and the title lookup.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.data.GroupManager;

import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRequest {

	String id;
	String tenantName;
	String profileName;
	List<CustomField> listOfCustomFields;	
	ChatAuthor chatAuthor;
	Long tenantId;
	Long profileId;
	Long groupId;
	/**
	 * Creation time in whole seconds, cut from milliseconds by integer division, e.g. 12,345,678
	 * ms becomes 12345.
	 */
	Long startTime;
	
	public ChatRequest(String pTenantName,String pProfileName,List<CustomField> pListOfCustomFields, ChatAuthor pChatAuthor, Long pTenantId, Long pProfileId, String pChatId, Long pGroupId)
	{
		// A null chat id gets a fresh random UUID, so every request ends up with an id.
		if (pChatId == null)
			this.id = UUID.randomUUID().toString();
		else
			this.id = pChatId;
		
		this.tenantName = pTenantName;
		this.profileName = pProfileName;
		this.listOfCustomFields = pListOfCustomFields;
		this.chatAuthor = pChatAuthor;
		this.tenantId = pTenantId;
		this.profileId = pProfileId;
		this.startTime = System.currentTimeMillis()/1000;
		
		this.groupId = pGroupId;
	}
	
	/**
	 * Returns null, not an empty array, when the field list is null or empty, so callers must
	 * check for null. Otherwise each field's toJSON result is added in list order.
	 */
	public JSONArray getCustomFieldsJSON()
	{
		if (listOfCustomFields == null)
			return null;
		
		if (listOfCustomFields.size() <= 0)
			return null;
		
		JSONArray lvFields = new JSONArray();
		
		for (CustomField currentField :listOfCustomFields)
		{
			lvFields.put(currentField.toJSON());
		}
		
		return lvFields;
	}
	
	/**
	 * Returns the value of the first field flagged as a title, scanning in list order. A null
	 * list, an empty list or no flagged field all give an empty string rather than null.
	 */
	public String getTitle()
	{
		if (listOfCustomFields == null)
			return "";
		
		if (listOfCustomFields.size() <= 0)
			return "";
		
		for (CustomField currentField :listOfCustomFields)
		{
			if (currentField.isTitleField())
				return currentField.getValue();
		}
		
		return "";
	}
	
	
	public Long getGroupId() {
		return groupId;
	}

	public Long getStartTime() {
		return startTime;
	}

	public String getTenantName() {
		return tenantName;
	}

	public String getProfileName() {
		return profileName;
	}

	public List<CustomField> getListOfCustomFields() {
		return listOfCustomFields;
	}

	public ChatAuthor getChatAuthor() {
		return chatAuthor;
	}

	public String getId() {
		return id;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public Long getProfileId() {
		return profileId;
	}

	/**
	 * 
	 * Check if a chat author was already defined at some point in the past.
	 * 
	 * @return AuthorId if already defined , otherwise null
	 */
	public String checkIfContactExists()
	{
	
		LoggerI log = Log5jImp.getInstance();

		if (chatAuthor == null)
		{
			log.error("ChatRequest::checkIfContactExists  no author Data Available");
			return null;
		}
		
		// The lookup matches on email only, so without an email there is nothing to search for.
		if (chatAuthor.getEmail() == null || chatAuthor.getEmail().isEmpty())
			return null;
		
		try {
			// Loads the MySQL JDBC driver class. If it is not on the classpath, the method reports
			// no match instead of failing.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			return null;
		}


		// Uses the tenant's read connection. A null result is treated as no match.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		
		if (odbcAccess == null)
			return null;
		
		try 
		{

			// Rows with a nonzero deletionTime are skipped, so only live authors match. If several
			// rows match, only the first row's id is returned.
			String lvQuery = "SELECT id FROM author WHERE tenantId = ? AND email = ? and deletionTime = 0";
			odbcAccess.CreatePrepareStatement(lvQuery);

			odbcAccess.SetField(1, getTenantId());
			odbcAccess.SetField(2, chatAuthor.getEmail());
			
			ResultSet r = odbcAccess.Select();
		
			if (r.next()){
				return r.getString("id");
			}
			return null;
		} catch (Exception e) {
			// Query errors are logged and become null, so callers cannot tell a failed lookup from
			// an unknown author.
			log.exception(e, "EXCEPTION: ChatRequest::checkIfContactExists");

			return null;
		} finally {
			// Runs on every exit after the connection is obtained, including the early return of a
			// found id.
			odbcAccess.Disconnect();
		}

	}
	
	
	/**
	 * Returns null for a null body, an unknown tenant or profile, a profile without a group, or
	 * any exception. That includes a missing tenantName or profileName key, which getString
	 * rejects by throwing.
	 */
	public static ChatRequest parseNewChatRequest(JSONObject pBody, String pId)
	{
		if (pBody == null)
			return null;
		
		LoggerI log = Log5jImp.getInstance();
		
		try
		{
			String lvTenantName = pBody.getString("tenantName");
			
			Long tenantId = Tenants.getTenantId(lvTenantName);
			
			if (tenantId == null)
			{
				log.error("ChatRequest::parseNewChatRequest Unknown tenant [%s]",lvTenantName);
				return null;
			}
			
			String lvProfileName = pBody.getString("profileName");
			
			Long profileId = Profiles.getProfileId(tenantId, lvProfileName);
			
			if (profileId == null)
			{
				log.error("ChatRequest::parseNewChatRequest Unknown profile [%s]",lvProfileName);
				return null;
			}
			
			// Starts at 0, so a missing or non-numeric groupId falls through to the profile's
			// group below. Any value of 0 or less does the same, e.g. -3 is replaced by the
			// profile's group.
			Long groupId = 0L;
			try
			{
				groupId = pBody.getLong("groupId");
			}
			catch (Exception e)
			{
				
			}

			if (groupId <= 0)
			{
				groupId = GroupManager.getGroupIdFromProfileId(tenantId,profileId);
				
				if (groupId == null)
				{
					log.error("ChatRequest::parseNewChatRequest GroupId not defined for profile");
					return null;					
				}
					
			}
			
			JSONArray lvCustomeFieldsJSON = null;
			
			// Custom fields and author are optional. When either key is absent, the request keeps
			// a null list or a null author.
			try
			{
				lvCustomeFieldsJSON = pBody.getJSONArray("customFields");				
			}
			catch (Exception e)
			{
				//Don't worry, its not mandatory here 
			}
			
			List<CustomField> lvListOfCustomField = null;
			
			if (lvCustomeFieldsJSON != null)
			{
				lvListOfCustomField = CustomField.parseFields(lvCustomeFieldsJSON);			
			}
			
			JSONObject lvChatAuthorJSON = null;
			
			try
			{
				lvChatAuthorJSON = pBody.getJSONObject("author");			
			}
			catch (Exception e)
			{
				//Don't worry, its not mandatory here.
			}
			
			ChatAuthor lvChatAuthor = null;
			
			if (lvChatAuthorJSON != null)			
				lvChatAuthor = ChatAuthor.parseAuthor(lvChatAuthorJSON);
			

			ChatRequest chatRequest = new ChatRequest(lvTenantName, lvProfileName, lvListOfCustomField, lvChatAuthor,tenantId,profileId,pId,groupId);
			
			// Only an author whose email matches a live row is changed. It takes the stored id and
			// is flagged to load from the database instead of being treated as new.
			if (lvChatAuthor != null)
			{
				String lvPreviousAuthorId = chatRequest.checkIfContactExists();
				
				if (lvPreviousAuthorId != null)
				{
					lvChatAuthor.setId(lvPreviousAuthorId);
					lvChatAuthor.setLoadFromDB(true);
					
				}
			}
			
			return chatRequest;
		}
		catch (Exception e)
		{
			log.exception(e, "ChatRequest::parseNewChatRequest EXCEPTION");
			return null;
		}
		

	}
	
	
}
