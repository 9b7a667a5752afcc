/*
 * Polls Twitter direct messages for the tenants assigned to this server and stores unseen ones as
 * social items. run loads the tenant list with getTenants and reloads it once more than 600
 * seconds have passed. On each pass it fetches the Twitter-enabled profiles of every tenant whose
 * config says messaging is due, and calls getDirectMessages for each profile. getDirectMessages
 * drops messages already stored for the profile and hands a message straight to a previously
 * matched agent when one is found. It writes the rest in one batch, then queues author loads for
 * senders with no known person id; each query method opens its own read connection and closes it
 * in finally.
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

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import twitter4j.DirectMessage;
import twitter4j.ResponseList;

public class TwitterDirectMsgThread extends Thread
{

	/**
	 * Volatile so that a stopThread call from another thread is seen by the run loop, which checks
	 * the flag only between passes.
	 */
	private volatile boolean alive = true;
	/**
	 * Created lazily by getInstance together with mHostName, which is used only in the start log
	 * line.
	 */
	private static TwitterDirectMsgThread cInstance = null;
	private static String mHostName;

	/**
	 * Returns the shared instance, creating it and caching the host name on the first call; it
	 * does not start the thread.
	 */
	public static TwitterDirectMsgThread getInstance()
	{
		if (cInstance == null)
		{
			cInstance = new TwitterDirectMsgThread();
			mHostName = Utilities.getHostName();
		}
		
		return cInstance;
	}

	TwitterDirectMsgThread()
	{
	}

	/**
	 * Only clears the flag, so a pass in progress, including its 3-second sleep, finishes before
	 * run returns.
	 */
	public void stopThread()
	{
		alive = false;
	}

	void getFollowers()
	{
	}

	/**
	 * Loads the direct messages of a profile and stores the ones not seen yet.
	 * 
	 * @param tenantId
	 * @param pOAuthAccessInformation
	 */
	void getDirectMessages(long tenantId,OAuthAccessInformation pOAuthAccessInformation)
	{
		LoggerI log = Log5jImp.getInstance();
		SocialItems lvItems = new SocialItems();
		TwitterAccount lvTwitterAccount = new TwitterAccount();
		// The full message list for the profile's token pair is fetched on every call and filtered
		// locally by id below.
		ResponseList<DirectMessage> lvMessages = lvTwitterAccount
				.getDirectMessages(pOAuthAccessInformation.getAccessToken(),
						pOAuthAccessInformation.getAccessTokenSecret());
		Iterator<DirectMessage> msgIterator = lvMessages.iterator();
		DirectMessage lvMsg;
		
		log.debug(
				"TwitterDirectMsgThread::getDirectMessages GOT[%d] messages profiles[%s]",
				lvMessages.size(), pOAuthAccessInformation.getProfileId().toString() );
		
		
		// Author requests are collected here and submitted only after the items are written by
		// dumpInDatabase.
		List<Author> lvLocalListOfAuthors = new LinkedList<Author>();
		while (msgIterator.hasNext())
		{
			lvMsg = msgIterator.next();
			Long lvMsgId = lvMsg.getId();
			// Duplicates are matched on Twitter message id plus profile id; any lookup failure
			// returns false, so the message is treated as new.
			if ( checkIfItemExists(tenantId, lvMsgId.toString(), pOAuthAccessInformation.getProfileId() ) ) {
				log.debug(
						"TwitterDirectMsgThread::getDirectMessages  messages [%s] profiles[%s] EXIST IGNORE IT",
						lvMsgId.toString(), pOAuthAccessInformation.getProfileId() );
					continue ;
			}
			String title ;
			// For example, a 120-character text gives a title of characters 0 to 79, while an
			// 80-character text is kept whole.
			if ( lvMsg.getText().length() > 80)
			{
				title = lvMsg.getText().substring(0,80);
			} else {
				title = lvMsg.getText();
			}
			// Milliseconds are turned into whole seconds, e.g. 1234567 ms becomes 1234.
			long datePublished = lvMsg.getCreatedAt().getTime() / 1000;
			Long senderId = lvMsg.getSender().getId();
			String lvItemId = UUID.randomUUID().toString();

			String lang = "en";
			String linkURL = "";
			String linkCaption = "";
			String iconURL = "";
			Long likeCount = 0L;
			String pictureURL = "";
			String description = "";
			String place = "";
			String videoURL = "";
			// A fresh person id is used unless the stickiness lookup below finds an existing
			// person for the sender's screen name.
			String lvPersonId = UUID.randomUUID().toString();
			Long lvHistoryAgentId = 0L ;
			String lvPersonIdFromDB = null ;
			AgentData agentData = null ;
			// The lookup runs only when ASenable is 1; any other value leaves lvPersonIdFromDB
			// null and lvHistoryAgentId 0.
			if (pOAuthAccessInformation.getASenable() == 1)
			{
				lvPersonIdFromDB = FacebookAccount.getPersonId(
						tenantId,
						lvMsg.getSenderScreenName(),
						lvMsg.getSenderScreenName(),
						AuthorAccount.ACCOUNT_TWITTER ) ;
			   if (lvPersonIdFromDB != null) {
					lvPersonId = lvPersonIdFromDB;
					// Searches for an agent who had a thread with this person within the profile's
					// configured number of days.
					agentData = FacebookAccount.getAgentIdOfThreadWithPerson(
							tenantId, lvPersonIdFromDB, pOAuthAccessInformation.getAShistoricalAgeForAgentMatchInDays());
					if (agentData != null)
					{
						lvHistoryAgentId = agentData.getAgentId();
						log.debug("TWITTER: handleNewComment  Agent Stickeness found agentId[%s]", lvHistoryAgentId.toString());
					}	
			   }
			}
			
			
			// lvHistoryAgentId is still 0 here when no sticky agent was found.
			SocialItem item = SocialItems.createItem(lvItemId, tenantId,
					pOAuthAccessInformation.getProfileId(), lvMsgId.toString(),
					"https://twitter.com/" + lvMsg.getSenderScreenName(), title,
					lvMsg.getSenderScreenName(), datePublished,
					lvMsg.getSender().getName(), "Twitter Direct",
					senderId.toString(), lvMsg.getText(), lvPersonId, lang,
					linkURL, linkCaption, iconURL, likeCount, pictureURL,
					description, place, videoURL, "",lvHistoryAgentId);
			
			// Agent stickiness: offer the item straight to the matching agent
			if (agentData != null) {
				log.debug("TWITTER: handleNewComnet  Agent Stickeness found agentId[%s]", lvHistoryAgentId.toString());
				Tenants.offerItemToAgentForAgentStickiness(tenantId, item, agentData ) ;
				// Sticky items skip both the batch write and the author request.
				continue ;
			}
			
			lvItems.addItem(item);
			
			// A sender with a known person id but no sticky agent gets the item stored but no
			// author request.
			if (lvPersonIdFromDB == null) {
				Author lvAuthor = new Author();
				lvAuthor.setId(lvPersonId);
				lvAuthor.setTenantId(tenantId);
				lvAuthor.setItemId(lvItemId);
				lvAuthor.setTwitterAccessToken(pOAuthAccessInformation
						.getAccessToken());
				lvAuthor.setTwitterAccessTokenSecret(pOAuthAccessInformation
						.getAccessTokenSecret());
				lvAuthor.setTwitterUserName(lvMsg.getSenderScreenName());
				lvAuthor.setLoadTwitterAuthor(true);
				lvLocalListOfAuthors.add(lvAuthor);
			}
		}
		// Runs once per profile even when no item was added.
		lvItems.dumpInDatabase(tenantId, "TW");
		
		for ( Author lvCurrentAuthor : lvLocalListOfAuthors ) {
			 AuthorManager.getInstance().addRequest( lvCurrentAuthor ) ;
			
		}

	}
	
	
	/**
	 * Returns true only when the count for this message id and profile is above zero; a missing
	 * driver, null connection, empty result or SQLException all give false.
	 */
	static boolean checkIfItemExists(Long tenantId,String socialItemsId,Long profileId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("TwitterDirectMsgThread::checkIfItemExists");

		try
		{
			// The MySQL driver class must load before a connection is requested; otherwise the
			// method gives up at once.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "TwitterDirectMsgThread::checkIfItemExists - EXCEPTION drive name");
			return false ;
		}
		
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance()
				.getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return false ;
		}
		try
		{
			String lvQuery = "SELECT count(1) AS total FROM socialitems WHERE socialitemId = ? AND profileId = ? " ;
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, socialItemsId);
			odbcAccess.SetField(2, profileId);
			ResultSet r = odbcAccess.Select();
			if (!r.next()) {
				return false ;
			}
			if (r.getInt("total") <= 0) {
				return false ;
			}
			return true ;
		} catch (SQLException e) {
			log.exception(e, "TwitterDirectMsgThread::checkIfItemExists- EXCEPTION select");
			return false ;
		}
		finally{
			// The connection is closed on every path after it was obtained, including the returns
			// inside try.
			odbcAccess.Disconnect();
		}
	}
	

	/**
	 * Lists tenants whose type-2 resource is assigned to this server id, each as a
	 * DirectMessagesConfig built with 60, 0, 0. Failures return an empty list or the rows read so
	 * far, never null.
	 */
	List< DirectMessagesConfig> getTenants()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("TwitterDirectMsgThread::getTenants");

		List<DirectMessagesConfig> listOfTenants = new LinkedList<DirectMessagesConfig>();


		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "TwitterDirectMsgThread::getTenants - EXCEPTION drive name");
			return listOfTenants ;
		}
		
		
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance()
				.getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return listOfTenants ;
		}
		try
		{
			String lvQuery = "SELECT tenantId FROM tenant_resources WHERE current_server = ? AND resource_type = 2" ;
			odbcAccess.CreatePrepareStatement(lvQuery);
			
			odbcAccess.SetField(1, StartupProperties.getInstance().getServerId() );
			ResultSet r = odbcAccess.Select();
			DirectMessagesConfig lvConfig ;
			while(r.next()) {
				lvConfig = new DirectMessagesConfig(r.getLong("tenantId") , 60,0,0 ) ;
				listOfTenants.add(lvConfig);
			}
		} catch (SQLException e) {
			log.exception(e, "TwitterDirectMsgThread::getTenant- EXCEPTION select");
			return listOfTenants ;
		}
		finally{
			odbcAccess.Disconnect();
		}
		return listOfTenants ;
	}
	
	
	
	
	/**
	 * Returns Twitter-enabled profiles that have a token and loadSocialIn90 = 0, one row per
	 * access token because of the GROUP BY. Returns null rather than an empty list on driver,
	 * connection or SQL failure, and run skips that tenant.
	 */
	private List<OAuthAccessInformation> getTenantsProfiles(Long tenantId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("TwitterDirectMsgThread::getTenantsProfiles");

		
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "TwitterDirectMsgThread::getTenantsProfiles - EXCEPTION drive name");
			return null ;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance()
				.getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return null ;
		}
		try
		{
			String lvQuery = "SELECT id,ASenable,AShistoricalAgeForAgentMatchInDays,twitterAccesstoken, twitterAccessTokenSecrect FROM profiles WHERE tenantId = ?  AND enableTwitter = 1 AND twitterAccesstoken is not null AND loadSocialIn90 = 0 group by twitterAccesstoken " ;
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			OAuthAccessInformation lvOAuth;
			List<OAuthAccessInformation> lvListOfProfiles = new LinkedList<OAuthAccessInformation>();
			while(r.next()) {
				lvOAuth = new OAuthAccessInformation();
				lvOAuth.setAccessToken( r.getString("twitterAccesstoken") );
				lvOAuth.setAccessTokenSecret( r.getString("twitterAccessTokenSecrect") );
				lvOAuth.setProfileId( r.getLong("id") );
				lvOAuth.setASenable(r.getInt("ASenable"));
				lvOAuth.setAShistoricalAgeForAgentMatchInDays(r.getInt("AShistoricalAgeForAgentMatchInDays"));
				lvListOfProfiles.add(lvOAuth) ;
			}
			return lvListOfProfiles ;
		} catch (SQLException e) {
			log.exception(e, "TwitterDirectMsgThread::getTenant- EXCEPTION select");
			return null ;
		}
		finally{
			odbcAccess.Disconnect();
		}

		
	}
	
	@Override
	public void run()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("TwitterDirectMessageThread Started....[%s]", mHostName);

		// Times are in seconds, and the first tenant list is loaded before the loop starts.
		Long lastCheck = System.currentTimeMillis() / 1000;
		List<DirectMessagesConfig> listOfTenants = getTenants();
		while (alive)
		{
			try {
			Long now = System.currentTimeMillis() / 1000;
			// For example, lastCheck 1000 and now 1601 give diff 601 and a reload, while now 1600
			// gives 600 and no reload yet.
			Long diff = now - lastCheck;
			// Reload the tenant list every 10 minutes
			if (diff > 600)
			{
				listOfTenants = getTenants();
				lastCheck = now;
			}
			
			
			if ( listOfTenants != null) {
				Iterator<DirectMessagesConfig>  iterator = listOfTenants.iterator();
				while (iterator.hasNext()) {
					DirectMessagesConfig lvConfig =  iterator.next(); 
					// Whether this pass fetches for the tenant is decided entirely by the config's
					// shouldGetMessaging.
					if ( lvConfig.shouldGetMessaging()) {
						log.debug("TwitterDirectMessageThread Getting mesasge for tenant[%s] .", lvConfig.getTenantId().toString()) ;
						List<OAuthAccessInformation> lvListProfiles =  getTenantsProfiles(lvConfig.getTenantId());
						if ( lvListProfiles != null ) {
							for ( OAuthAccessInformation lvOAuthAccessInformation : lvListProfiles ) {
								getDirectMessages(lvConfig.getTenantId() , lvOAuthAccessInformation) ;
							}
						}
					}
				}
			}
			// The sleep is inside the try, so an exception earlier in the pass skips it and the
			// next pass starts at once.
			Thread.sleep(3000);
			}
			catch (Exception e)
			{
				// Every exception, including an InterruptedException from the sleep, is logged and
				// the loop goes on; only alive becoming false ends it.
				log.exception(e, "TwitterDirectMessageThread EXCEPTION");
			}

		}
		log.debug("TwitterDirectMessageThread Ended...");
	}

}
