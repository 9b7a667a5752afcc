/*
 * Polls Facebook on a background thread for every tenant assigned to this server and collects new
 * fan-page direct messages, posts and comments for each eligible profile. Each round of run calls
 * getTenants to read tenant ids from the shared database, then getTenantsProfiles to read one
 * tenant's qualifying profiles, then getTenantMessages for each profile. getTenantMessages fetches
 * through FacebookAccount, stores the items and writes the new check and comment times back to the
 * profiles table. An in-memory map keyed by profile id keeps the latest comment time seen for each
 * profile across rounds. The loop ends once stopThread clears alive and the current round and
 * sleep finish.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DirectFacebookThread extends Thread{
    /**
     * Volatile, so a stopThread call from another thread is seen when run next checks its loop
     * condition.
     */
    private volatile boolean alive ;
    private static DirectFacebookThread cInstance = null;
    private static String mHostName;
    /**
     * Profile id to last comment time. It is a ConcurrentHashMap, so the public getter and setter
     * may be used from threads other than the polling one.
     */
    private  Map<Long, Long> mProfilesLastComment = null;
    /**
     * Creates the single instance lazily on the first call and captures the host name then; the
     * host name is used in run's start-up log line.
     */
    public static DirectFacebookThread getInstance()
    {  
        if (cInstance == null)
        {
            cInstance = new DirectFacebookThread();
            mHostName = Utilities.getHostName();
        }
        return(cInstance);
      
    }
    /**
     * The map starts empty, so the first getTenantMessages call for each profile seeds it from the
     * profile's database value.
     */
    DirectFacebookThread()
    {
       alive = true;
       mProfilesLastComment = new ConcurrentHashMap<>();
    }
    
    public Long getProfileLastTime(Long profileId)
    {
        return mProfilesLastComment.get(profileId);
    }
    
    public void setProfileLastTime(Long profileId, Long lastCommentTime)
    {
        mProfilesLastComment.put(profileId, lastCommentTime);
        
    }
         
    
    public void stopThread()
    {
        alive = false;
        
    }
    
    // Loads the tenants whose resources are assigned to this server.
    List<DirectMessagesConfig> getTenants()
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("DirectFacebookThread::getTenants", new Object[0]);
        List<DirectMessagesConfig> listOfTenants = new LinkedList<>();
        try 
        {
            // If the driver class cannot be loaded this returns null, and run treats null as no
            // tenants for this round.
            Class.forName("com.mysql.jdbc.Driver");
        }    
        catch(ClassNotFoundException e)
        {
            log.exception(e,"DirectFacebookThread::getTenants - EXCEPTION drive name", new Object[0]);
            return null;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null)
        {
            return null;
        }
        
        try 
        {
            String lvQuery = 
                    "SELECT tenantId "+
                    "FROM tenant_resources "+
                    "WHERE current_server = ? AND resource_type = 2";

            log.debug("DirectFacebookThread::getTenant query [%s] ", new Object[] { lvQuery });
            odbcAccess.CreatePrepareStatement(lvQuery);
            // Binds this server's id, so only tenants whose resource row names this server are
            // returned.
            odbcAccess.SetField(1,StartupProperties.getInstance().getServerId());
           
            ResultSet r = odbcAccess.Select();
            
            while ( r.next() )
            {
                // Every tenant gets the same fixed settings: a 600-second delay (10*60), and 1 for
                // both the direct-messaging and Facebook flags, in the constructor's argument
                // order.
                DirectMessagesConfig lvConfig = new   DirectMessagesConfig(r.getLong("tenantId"), 10*60, 1,1);                       
                listOfTenants.add(lvConfig);
            }
        } 
        catch (SQLException e)
        {
            log.exception(e, "DirectFacebookThread::getTenant- EXCEPTION select", new Object[0]);
            // On a SQL error the tenants read before the failure are still returned.
            return listOfTenants;
        }
        finally
        {
            // Runs on every path once a connection was obtained, including the early return from
            // the catch.
            odbcAccess.Disconnect();
        }
        
        return listOfTenants;        
    }
    
    
    /**
     * Returns the tenant's profiles that have the fan page enabled, are not deleted, have a token
     * and a handle, and have loadSocialIn90 = 0. It returns null on a driver, connection or SQL
     * failure, and run then skips the tenant.
     */
    private List<OAuthAccessInformation> getTenantsProfiles(Long tenantId)
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("Facebook::getTenantsProfiles", new Object[0]);
        
        try 
        {
            Class.forName("com.mysql.jdbc.Driver");
        }    
        catch(ClassNotFoundException e)
        {
            log.exception(e,"Facebook::getTenantsProfiles - EXCEPTION drive name", new Object[0]);
            return null;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null)
        {
            return null;
        }
        
        try 
        {
            String lvQuery = "SELECT id,fbHandleName,fbLastCheck,customSource,fbUserId,fbLastComment,fbLastDirectMessage,fbFanPageAccessToken," +
                "fanpageEnabled,  ASenable,AShistoricalAgeForAgentMatchInDays, facebookDirectMessages,facebookFanPageDirectMessages,facebookDirectMessagesLastMsgTime " +
                " FROM profiles "+
                " WHERE tenantId = ? " +
                " AND fanpageEnabled = 1 " +
                " AND deletionTime = 0 " +
                " AND fbFanPageAccessToken is not null AND fbHandleName is not null "+
                " AND loadSocialIn90 = 0 ";

            log.debug("Facebook::getTenant getTenantsProfiles [%s] ", new Object[] { lvQuery });
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,tenantId);
            
            ResultSet r =  odbcAccess.Select();
            
            List<OAuthAccessInformation> lvListOfProfiles = new LinkedList<>();
            while (r.next())
            {
                String fbUserId = r.getString("fbUserId");  
                // Rows whose fbUserId or fbHandleName is null or shorter than 3 characters are
                // skipped without logging; for example "ab" is dropped and "abc" is kept.
                if (fbUserId==null || fbUserId.length()< 3)
                    continue;
                
                String fbHandleName = r.getString("fbHandleName");
                if (fbHandleName==null || fbHandleName.length()< 3)
                    continue;

                
                OAuthAccessInformation lvOAuth = new OAuthAccessInformation();
                // The fan-page token is stored both as the general access token and as the
                // fan-page token, so getRealtimeComments, which receives getAccessToken, works
                // with the fan-page token.
                lvOAuth.setAccessToken(r.getString("fbFanPageAccessToken"));
                lvOAuth.setAccessTokenSecret("");
                lvOAuth.setProfileId(r.getLong("id"));
                lvOAuth.setFbHandleName(fbHandleName);
                lvOAuth.setFbLastCheck(r.getLong("fbLastCheck"));
                lvOAuth.setFanpageEnabled(r.getInt("fanpageEnabled"));
                lvOAuth.setSource(r.getString("customSource"));
                lvOAuth.setFbUserId(fbUserId);
                lvOAuth.setFbLastComment(r.getLong("fbLastComment"));
                lvOAuth.setFbLastDirectMessage(r.getLong("fbLastDirectMessage"));
                lvOAuth.setFbFanPageAccessToken(r.getString("fbFanPageAccessToken"));
                // In case one of those does not exist
                try
                {
                    // If ASenable cannot be read, the next setter in this block is skipped as
                    // well, because both share one try.
                    lvOAuth.setASenable(r.getInt("ASenable"));
                    lvOAuth.setAShistoricalAgeForAgentMatchInDays(r.getInt("AShistoricalAgeForAgentMatchInDays"));     
                }
                catch (Exception e)
                {
                    
                }
                // Kept in a separate try, so a failure reading the direct-message columns does not
                // discard the ASenable values read above.
                try
                {
                    lvOAuth.setFacebookDirectMessages(r.getInt("facebookDirectMessages"));
                    lvOAuth.setFacebookFanPageDirectMessages(r.getInt("facebookFanPageDirectMessages"));     
                    lvOAuth.setFacebookDirectMessagesLastMsgTime(r.getLong("facebookDirectMessagesLastMsgTime"));
                }
                catch (Exception e )
                {
                    
                }
                lvListOfProfiles.add(lvOAuth);
                
            }
            // May be empty when no row passes the filters; it is null only on the failure paths.
            return lvListOfProfiles;
        } 
        catch (SQLException e)
        {
            log.exception(e, "TwitterDirectMsgThread::getTenant- EXCEPTION select", new Object[0]);
            return null;
        }
        finally
        {
            odbcAccess.Disconnect();
        } 
    }
     
    /**
     * Writes lastTime into profiles.fbLastCheck for one profile over a write connection. Failures
     * are logged and swallowed, so getTenantMessages carries on to the comment update.
     */
    private void updateLastReceivedMsg(Long tenantId, Long profileId, Long lastTime)
     {
        LoggerI log = Log5jImp.getInstance();
        log.debug("DirectFscebookThread::updateLastReceivedMsg", new Object[0]);
        try 
        {
            Class.forName("com.mysql.jdbc.Driver");
        }    
        catch(ClassNotFoundException e)
        {
            log.exception(e,"DirectFscebookThread::updateLastReceivedMsg - EXCEPTION drive name", new Object[0]);
            return ;
        }
        // Opened per call and closed in the finally below.
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null)
        {
            return ;
        }
        
        try 
        {
             String lvQuery = "UPDATE profiles " +
                            "SET fbLastCheck =?  "+
                            "WHERE id = ?";


            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,lastTime);
            odbcAccess.SetField(2,profileId);
            odbcAccess.InsertUpdate();

        } 
        catch (Exception e)
        {
            log.exception(e, "DirectFscebookThread::updateLastReceivedMsg- EXCEPTION select", new Object[0]);
            return;
        }
        finally
        {
            odbcAccess.Disconnect();
        } 
    }

    /**
     * Same steps as updateLastReceivedMsg, but sets fbLastComment; getTenantMessages passes
     * FacebookAccount's maximum comment date.
     */
    private void updateLastCommentReceived(Long tenantId, Long profileId, Long lastTime)
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("DirectFscebookThread::updateLastCommentReceived", new Object[0]);
        try 
        {
            Class.forName("com.mysql.jdbc.Driver");
        }    
        catch(ClassNotFoundException e)
        {
            log.exception(e,"DirectFscebookThread::updateLastCommentReceived - EXCEPTION drive name", new Object[0]);
            return ;
        }
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
        if (odbcAccess == null)
        {
            return ;
        }
        
        try 
        {
             String lvQuery = "UPDATE profiles " +
                            "SET fbLastComment =?  "+
                            "WHERE id = ?";
            
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1,lastTime);
            odbcAccess.SetField(2,profileId);
            odbcAccess.InsertUpdate();
            
        } 
        catch (Exception e)
        {
            log.exception(e, "DirectFscebookThread::updateLastCommentReceived- EXCEPTION select", new Object[0]);
            return;
        }
        finally
        {
            odbcAccess.Disconnect();
        } 
    }
     
    /**
     * Processes one profile in order: fan-page direct messages, then the comment cache, then feeds
     * and comments, storing items and timestamps only when something was collected.
     */
    public void getTenantMessages(DirectMessagesConfig directMessageConfig, OAuthAccessInformation lvProfileInfo)
    {
        LoggerI log = Log5jImp.getInstance();
        if (directMessageConfig == null || lvProfileInfo == null )
            return;
        
        
        Long tenantId = directMessageConfig.getTenantId();
        log.debug("", new Object[0]);
        log.debug("DirectFacebookThread:: GetFacebook tenant[%s] fanPages[%d]  directMessages[%d]", new Object[] { tenantId.toString(), directMessageConfig.getDoFacebook(),directMessageConfig.getDoFacebookDirectMessaging() }); 
        // Current time in whole seconds; for example 125999 ms becomes 125.
        Long now = System.currentTimeMillis()/1000;
         
        FacebookAccount lvFBAccount = new FacebookAccount();
        
        if (lvProfileInfo.getFanpageEnabled() == 1)
        {
            if (lvProfileInfo.getFacebookFanPageDirectMessages() == 1)
            {
                // Direct messages are fetched only when both the fan page and fan-page direct
                // messages are enabled (both equal to 1).
                Long lastMessageReceived = lvFBAccount.getDirectMessage(directMessageConfig, lvProfileInfo, 1); 
                lvFBAccount.sendAuthorRequests();
                // The stored time only moves forward. With a stored fbLastDirectMessage of 500, a
                // result of 620 is written, while a result of 500 is not.
                if (lastMessageReceived > lvProfileInfo.getFbLastDirectMessage())
                {
                   
                    FacebookAccount.updateLastDirectMessageReceived(directMessageConfig.getTenantId(), lvProfileInfo.getProfileId(), lastMessageReceived); 
                    lvFBAccount.sendAuthorRequests();
                }
            }
            
        }
        
        // getTenantsProfiles returns only fan-page-enabled rows, but this public method checks
        // again before the feed and comment work.
        if (lvProfileInfo.getFanpageEnabled() != 1)
            return;
        
        // A missing cache entry is seeded from the database value, and an older one is raised to
        // it; a cached value newer than the database one is kept. For example, cached 900 and
        // database 800 leaves 900.
        Long savedLastCommentTime = this.getProfileLastTime(lvProfileInfo.getProfileId());
        if (savedLastCommentTime == null)
        {
            this.setProfileLastTime(lvProfileInfo.getProfileId(), lvProfileInfo.getFbLastComment());
        
        }
        if (savedLastCommentTime != null && savedLastCommentTime < lvProfileInfo.getFbLastComment())
        {
            this.setProfileLastTime(lvProfileInfo.getProfileId(), lvProfileInfo.getFbLastComment());
        }
        
        // FacebookAccount's starting comment cutoff comes from the database value fbLastComment,
        // not from the cached value.
        lvFBAccount.setMaxDateOfLastComment(lvProfileInfo.getFbLastComment()); 
                 
        // getFeeds reports whether new posts were found, and getRealtimeComments adds comments to
        // the same account, so both end up in one item list.
        boolean lvGotNewPosts = lvFBAccount.getFeeds(tenantId, lvProfileInfo);
        lvFBAccount.getRealtimeComments(tenantId, lvProfileInfo.getProfileId(),lvProfileInfo.getSource(),
                 lvProfileInfo.getAccessToken(),lvProfileInfo.getFbHandleName(),lvProfileInfo.getFbUserId(),lvProfileInfo);

        SocialItems lvItems = lvFBAccount.getListOfItems();
        // A null or empty list returns before any timestamp is written, so fbLastCheck and
        // fbLastComment change only in rounds that collected at least one item.
        if (lvItems == null)
        {
            log.debug("DirectFacebookThread: Tenant no [%s] message found ", new Object[] { tenantId.toString() });
            return;
        }
        if (lvItems.getSize() <= 0)
        {
            log.debug("DirectFacebookThread: Tenant [%s] message found 0", new Object[] { tenantId.toString() });
            return;    
        }
        
        lvFBAccount.sendAuthorRequests();
        
        
        log.debug("DirectFacebookThread: Tenant %s messages found [%d] lastMSgReceivedDate[%s] now[%s]", new Object[] { tenantId.toString(), lvItems.getSize(), lvFBAccount.getLastDateOfMessageReceived().toString(), now.toString()});
        
        // Stores the collected items for the tenant under the "FB" source label.
        lvItems.dumpInDatabase(tenantId,"FB");
        // fbLastCheck is advanced to now only when getFeeds reported new posts.
        if (lvGotNewPosts)
            this.updateLastReceivedMsg(tenantId, lvProfileInfo.getProfileId(), now);
        
        
        // update if we got new comments
        if (lvFBAccount.getMaxCommentDate() > 0)
        {
            // The cache is set before the database write. If that write fails, the cache still
            // holds the newer time, and the rule above keeps it in later rounds.
            this.setProfileLastTime(lvProfileInfo.getProfileId(), lvFBAccount.getMaxCommentDate());
            this.updateLastCommentReceived(tenantId, lvProfileInfo.getProfileId(),  lvFBAccount.getMaxCommentDate());
            log.debug("FACEBOOKCLIENT:: NEW time set for comments profile [%s] newtime [%s]", new Object[] {lvProfileInfo.getProfileId().toString(),lvFBAccount.getMaxCommentDate().toString() }); 
        }
        
    }
     
     
    /**
     * Each round works through all tenants and their profiles, then sleeps; alive is checked only
     * at the top of the loop.
     */
    public void run()
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("DirectFacebookThread Started....[%s]", new Object[] { mHostName });  
        while ( alive )
        {
            // One try covers the whole round, so an exception from any tenant or profile abandons
            // the rest of that round, is logged, and the sleep still follows.
            try {
                List<DirectMessagesConfig> listOfTenants = getTenants();
                if (listOfTenants != null)
                {
                    Iterator lvIterator = listOfTenants.iterator();
                    while(lvIterator.hasNext() ){
                        DirectMessagesConfig lvConfig = (DirectMessagesConfig)lvIterator.next();
                        List<OAuthAccessInformation> lvListOAuthAccessInformation =  getTenantsProfiles(lvConfig.getTenantId());
                        if (lvListOAuthAccessInformation != null)
                        {
                            for(OAuthAccessInformation lvOAuthAccessInformation:lvListOAuthAccessInformation)
                            {
                                getTenantMessages(lvConfig,lvOAuthAccessInformation);        
                            }
                        }
                    }
                }            
            }
            catch (Exception e )
            {
                log.exception(e, "DirectFacebookThread EXCEPTION", new Object[0]);
            }            
            
            // An interrupted sleep is ignored and the loop re-checks alive at once.
            try
            {
                Thread.sleep(3 * 60 * 1000);  // run every 3 minutes
            }
            catch (Exception e)
            {
                
            }
        }
        
        
        
        log.debug("DirectFacebookThread Ended...", new Object[0]);
    }
}
