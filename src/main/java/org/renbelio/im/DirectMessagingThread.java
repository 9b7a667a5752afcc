/*
 * Runs a background loop that, in each round, visits every registered user, loads that user's
 * pending direct messages and expired notifications, and pushes any it finds to the user's agent
 * connection through Agents.sendMessageTo. addUser and removeUser maintain a concurrent map keyed
 * by user id, and the loop reads it fresh each round, so users registered from other threads are
 * picked up without locking.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.data.UserNotificationManager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectMessagingThread extends Thread{
    private volatile boolean alive ;
    private static DirectMessagingThread cInstance = null;
    /**
     * Its iterator is weakly consistent, so users added or removed while run is iterating cause no
     * ConcurrentModificationException.
     */
    private Map<Long, DirectMessagingUser> mapOfActiveUsers;
    /**
     * Used only as a timed wait: poll's returned element is discarded, so anything offered to the
     * queue only ends the current wait early.
     */
    private BlockingQueue<Long> waitQueue = new LinkedBlockingQueue<>();
    public static DirectMessagingThread getInstance()
    {  
        if (cInstance == null)
        {
            cInstance = new DirectMessagingThread();
           
        }
        return(cInstance);
      
    }
    DirectMessagingThread()
    {
       mapOfActiveUsers = new ConcurrentHashMap<>();
       alive = true;
    }
    
    /**
     * put replaces any entry with the same userId, so adding a user again replaces their
     * DirectMessagingUser with a new one.
     */
    public void addUser(Long tenantId, Long userId, String userEmail, String telligentUsername)
    {
        LoggerI log = Log5jImp.getInstance();

        log.debug("DirectMessaging Thread Adding user [%s]",new Object[] { userEmail });
        DirectMessagingUser directMessagingUser = new DirectMessagingUser(tenantId, userId, userEmail, telligentUsername);
        mapOfActiveUsers.put(userId, directMessagingUser);
    }
    
    /**
     * Removal goes by userId alone, the same key addUser uses.
     */
    public void removeUser(Long userId, String telligentUsername)
    {
       
        mapOfActiveUsers.remove(userId);
    }

    public void run()
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("DirectMessaging Thread Started...", new Object[0]);  
    
        while ( alive )
        {
            try {
                // wait up to 30 seconds between polling rounds
                waitQueue.poll(30, TimeUnit.SECONDS);
                for (Map.Entry<Long, DirectMessagingUser> entry : mapOfActiveUsers.entrySet() ) 
                {
                  // A per-user try, so one user's failure is logged and the loop moves on to the
                  // next user.
                  try {
                    log.debug("DirectMessaging Load message for [%s]",new Object[] { entry.getValue().userEmail });
                    JSONArray messages = entry.getValue().loadMessages();
                    if (messages != null && messages.length() > 0)
                    {
                       sendDirectMessageToAgent(entry.getValue().getTenantId(),entry.getValue().getUserEmail(), messages); 
                    }                    
                    // Expired notifications are fetched whether or not any direct messages were
                    // found for the user.
                    messages = UserNotificationManager.getListOfExpiredNotification(entry.getValue().getTenantId(),entry.getValue().getUserId()); 
                    if (messages != null && messages.length() > 0)
                    {
                       sendNotificationsToAgent(entry.getValue().getTenantId(),entry.getValue().getUserEmail(), messages); 
                    }
                  }
                  catch (Exception ex)
                  {
                    log.exception(ex,"EXCEPTION::DirectMessaging THREAD user [%s]",new Object[] { entry.getValue().userEmail });
                  }
                }
            }
            catch (Exception e)
            {
                log.exception(e,"EXCEPTION::DirectMessaging THREAD",new Object[0]);
            }
        }
        
        log.debug("DirectMessaging Ended...", new Object[0]);
    }
    
    /**
     * Wraps the notifications in an envelope with msgType 2103, a success status and a
     * notifications array. Exceptions are logged, not rethrown. Being static, it can be called
     * without the thread instance.
     */
    public static void sendNotificationsToAgent(Long tenantId,String userEmail, JSONArray messages)
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("sendNotificationsToAgent [%s]", new Object[] { userEmail }); 
        try 
        {
            JSONObject lvDirectMessages = new  JSONObject();
            lvDirectMessages.put("msgType",2103);
            lvDirectMessages.put("status",ErrorCodes.GENERAL_SUCCESS); 
            lvDirectMessages.put("notifications",messages); 
            // send messages to agent
            
            Agents.getInstance().sendMessageTo(tenantId,userEmail, lvDirectMessages);  
        }
        catch (Exception e)
        {
            log.exception(e, "EXCEPTION::sendNotificationsToAgent", new Object[0]);
        }
    }
    
    /**
     * Wraps the messages in an envelope with msgType 2000 and a messages array, and no status
     * field. Exceptions are logged, not rethrown.
     */
    public static void sendDirectMessageToAgent(Long tenantId,String userEmail, JSONArray messages)
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("sendDirectMessageToAgent [%s]", new Object[] { userEmail }); 
        try 
        {
            JSONObject lvDirectMessages = new  JSONObject();
            lvDirectMessages.put("msgType",2000);
            lvDirectMessages.put("messages",messages); 
            // send messages to agent
            
            Agents.getInstance().sendMessageTo(tenantId,userEmail, lvDirectMessages);  
        }
        catch (Exception e)
        {
            log.exception(e, "EXCEPTION::sendDirectMessageToAgent", new Object[0]);
        }
    }
}
