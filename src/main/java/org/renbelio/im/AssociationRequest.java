/*
 * Carries one request's tenant, profile, item, author and OAuth details, which callers set through
 * the setters before running one of three handlers. getSocialAssociation loads the profile's
 * Twitter token pair from the tenant's read connection. It then asks TwitterAccount for the
 * friendship relation to the author's numeric handle, stores that relation on the author's Twitter
 * account and messages the requesting email. If the credentials or a numeric handle are missing,
 * it sends the same message with relation 0. The Facebook and Twitter information handlers build
 * an Author from the token fields, load its account, update or else insert it, and broadcast it to
 * every agent of the tenant.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AssociationRequest
{
	public static int TYPE_LOAD_FACEBOOK_DATA = 10;
	public static int TYPE_LOAD_TWITTER_DATA = 11;
	
	private Long tenantId;
	private Long profileId;
	private String itemId;
	private String source;
	private String email;

	private String authorName;
	/**
	 * The author's platform identity. getSocialAssociation needs it to parse as a numeric Twitter
	 * id, the Facebook handler passes it as the Facebook user id, and the Twitter handler passes
	 * it as the Twitter user name; it is never loaded from the database.
	 */
	private String authorHandle = null;
	private String authorId;
	
	/**
	 * Shared by both platforms: getSocialAssociation and the Twitter handler use it as a Twitter
	 * token, while the Facebook handler uses it as a Facebook token.
	 */
	private String accessToken = null;
	private String accessTokenSecrect = null;
		
	private int type = 1;
	
	public String getAuthorId()
	{
		return authorId;
	}

	public void setAuthorId(String authorId)
	{
		this.authorId = authorId;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public String getAccessTokenSecrect()
	{
		return accessTokenSecrect;
	}

	public void setAccessTokenSecrect(String accessTokenSecrect)
	{
		this.accessTokenSecrect = accessTokenSecrect;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getAuthorHandle()
	{
		return authorHandle;
	}

	public void setAuthorHandle(String authorHandle)
	{
		this.authorHandle = authorHandle;
	}

	public String getAuthorName()
	{
		return authorName;
	}

	public void setAuthorName(String authorName)
	{
		this.authorName = authorName;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}

	public Long getProfileId()
	{
		return profileId;
	}

	public void setProfileId(Long profileId)
	{
		this.profileId = profileId;
	}

	public String getItemId()
	{
		return itemId;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}
	
	/**
	 * Returns nothing; the outcome goes out as a message to the request's email. Each return path
	 * sends exactly one association message, carrying relation 0 whenever no friendship check
	 * could be made.
	 */
	public void getSocialAssociation() 
	{
		LoggerI  log =  Log5jImp.getInstance();
		log.debug("AssociationRequest::getSocialAssociation Source [%s]",source);
		
		// Overwrites the token pair only when the profile row has a token. Otherwise values set
		// earlier through the setters are kept and can still pass the check below.
		getProfilesOAuthData();
		
		if (accessToken == null || accessTokenSecrect == null || authorHandle == null)
		{
			log.debug("AssociationRequest:: No OAuth Set for this Profile");
			Agents.getInstance ().sendMessageTo(getTenantId() ,
					email, 
					AgentMessages.getAuthorAccountAssociationSuccess(tenantId, email,itemId,0,source, getAuthorId()));			
			return;
		}
		Long lvHandleId = -1L;
		try
		{
			// The handle must be a numeric Twitter id: "12345" parses to 12345L, while a screen
			// name such as "alice" throws and ends in a relation 0 message.
			lvHandleId = Long.parseLong(authorHandle);
		}
		catch (Exception e)
		{
			// Unable to find the proper handle.
			Agents.getInstance ().sendMessageTo(getTenantId() ,
				email, 
				AgentMessages.getAuthorAccountAssociationSuccess(tenantId, email,itemId,0,source, getAuthorId()));			
		return;
		}	
		TwitterAccount lvTwitterAccount = new TwitterAccount();
		
		// The returned relation code is stored unchanged on the author's Twitter account and then
		// forwarded in the success message.
		int relation = lvTwitterAccount.whatFrienshipRelation(accessToken, accessTokenSecrect, authorName, lvHandleId);
		AuthorAccount.updateAccountRelation(tenantId, authorId, relation, AuthorAccount.ACCOUNT_TWITTER);
		Agents.getInstance ().sendMessageTo(getTenantId() ,
				email, 
				AgentMessages.getAuthorAccountAssociationSuccess(tenantId, email,itemId,relation,source, getAuthorId()));
	}
	


	
	/**
	 * Fills accessToken and accessTokenSecrect from the profiles table. It leaves them untouched
	 * when the driver class can't load, no read connection exists for the tenant, no row matches,
	 * or the query fails.
	 */
	private void getProfilesOAuthData() 
	{
		LoggerI  log =  Log5jImp.getInstance();
		log.debug("AssociationRequest::getProfilesOAuthData");
							
		try 
		{
			// Loading the MySQL driver class makes it available to JDBC; if it is missing, the
			// method returns before asking for the tenant connection.
			Class.forName("com.mysql.jdbc.Driver");
		} 
		catch (ClassNotFoundException e)
		{
			log.exception(e,"AssociationRequest::getProfilesOAuthData - EXCEPTION drive name");
			return; 
		}
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(getTenantId(),
				TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return;
		try 
		{
			// Rows without a stored token are filtered out, so an empty result means the profile
			// has no Twitter authorization.
			String lvQuery = "SELECT id,twitterAccesstoken, twitterAccessTokenSecrect FROM profiles "+ 
						"WHERE id = ?  AND twitterAccesstoken is not null" ;
			
			log.debug("TwitterDirectMsgThread::getTenant getTenantsProfiles [%s] ", lvQuery);
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, profileId);
			
			ResultSet r = odbcAccess.Select();
	        // Only the first row is read, since the filter is on the profile id.
	        if (r.next())
	        {
	        	accessToken = r.getString("twitterAccesstoken");
	        	accessTokenSecrect = r.getString("twitterAccessTokenSecrect");
	        }
		} 
		catch (SQLException e) 
		{
			log.exception(e,"TwitterDirectMsgThread::getTenant- EXCEPTION select");
			
		}
		 finally
		 {
			 // Runs whether the select succeeds, finds no row or throws, so Disconnect is reached
			 // on every path after the connection was obtained.
			 odbcAccess.Disconnect();
		 }
	}


	/**
	 * Loads the Facebook profile, persists the resulting account and broadcasts it. Any exception,
	 * including a null tenantId in the final log call, is caught and logged.
	 */
	public void handleFacebookInformationRequest ()
	{
	LoggerI  log =  Log5jImp.getInstance();		
		
		try
		{
			Author lvAuthor = new Author();
			lvAuthor.setTenantId(tenantId);
			lvAuthor.setItemId(itemId);
			lvAuthor.setFacebookAccessToken(accessToken);
			lvAuthor.setFacebookUserId(getAuthorHandle());
			lvAuthor.loadFacebookInformation();
			
			AuthorAccount lvAccount = lvAuthor.getAccount(AuthorAccount.ACCOUNT_FACEBOOK);
			if (lvAccount == null)
			{
				log.error("THREAD: handleFacebookinformationRequest: NO Account found");
				return;
			}
		    // Update is tried first; a result of zero or less is taken as no existing row, so the
		    // account is inserted instead. For example, a first-time author returns 0 and triggers
		    // saveAccount.
		    int lvDBResult = lvAccount.updateAccount(getTenantId(), getAuthorId());
		    if (lvDBResult<=0)
		    	lvAccount.saveAccount(getTenantId(), getAuthorId());
		    
		    
		    // Unlike getSocialAssociation, which messages one email, this sends to all agents of
		    // the tenant.
		    Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.getAuthorSuccessForAll(lvAccount.toJSON(),getItemId()));
			log.debug("THREAD: handleFacebookinformationRequest account Sent to All user on tenantId [%s]", tenantId.toString());


		}
		catch (Exception e){
				
				
			log.exception(e, "EXCEPTION: handleFacebookinformationRequest()");
		}
	}

	

	/**
	 * Same flow as the Facebook handler, but it passes both the token and the secret, and it uses
	 * authorHandle as the Twitter user name.
	 */
	public void handleTwitterInformationRequest ()
	{
	LoggerI  log =  Log5jImp.getInstance();		
		
		try
		{
		
			Author lvAuthor = new Author();
			lvAuthor.setTenantId(tenantId);
			lvAuthor.setItemId(itemId);
			lvAuthor.setTwitterAccessToken(getAccessToken());
			lvAuthor.setTwitterAccessTokenSecret(getAccessTokenSecrect());
			lvAuthor.setTwitterUserName(getAuthorHandle());
			lvAuthor.loadTwitterInformation();
			
			AuthorAccount lvAccount = lvAuthor.getAccount(AuthorAccount.ACCOUNT_TWITTER);
			if (lvAccount == null)
			{
				log.error("THREAD: handleTwitrterInformationRequest: NO Account found");
				return;
			}
			
		    // Same update-then-insert rule as the Facebook handler.
		    int lvDBResult = lvAccount.updateAccount(getTenantId(), getAuthorId());
		    if (lvDBResult<=0)
		    	lvAccount.saveAccount(getTenantId(), getAuthorId());
		    
		    
		    Agents.getInstance().sendMessageToAll(tenantId, AgentMessages.getAuthorSuccessForAll(lvAccount.toJSON(), getItemId()));
			log.debug("THREAD: handleTwitrterInformationRequest account Sent to All user on tenantId [%s]", tenantId.toString());


		}
		catch (Exception e){
				
				
			log.exception(e,"EXCEPTION: handleTwitrterInformationRequest()");
		}
	}

}
