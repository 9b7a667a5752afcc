/*
 * Entry point that starts the IM server in a fixed order. First come logging and properties, then
 * the tenant access manager and the message bus, then a 15-second pause, then the background
 * worker singletons. Last, a Jetty server starts with RenbeLioIMServlet as its handler for
 * WebSocket traffic, and main blocks in join until Jetty stops. The other static methods stand
 * alone: jetty92 starts a small Jetty on a fixed port, and testclient loops sending keep-alives.
 * fixResponseTime copies reply times into the firstresponse table through insertResponseTime.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.core.kernel.MessageBusDriver;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class RenbeLioIMServer
{
    static Logger logger = Logger.getLogger(RenbeLioIMServer.class);
  
    
   
    /**
     * Starts Jetty on all interfaces, port 8093, with at most 50 threads and the same WebSocket
     * handler as main. It blocks in join, and any exception ends the method with nothing logged.
     */
    public static void jetty92()
    {
    	try
    	{
	    	
            Server server = new Server();
            
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("0.0.0.0");
            connector.setPort(8093);
            QueuedThreadPool p = (QueuedThreadPool) server.getThreadPool();
            p.setMaxThreads(50);
          
           
            server.setConnectors(new Connector[]
            { connector });

            RenbeLioIMServlet imWebSocketHandler = new RenbeLioIMServlet();
            // DefaultHandler is the wrapped handler that receives requests the WebSocket handler
            // does not upgrade.
            imWebSocketHandler.setHandler(new DefaultHandler());
            server.setHandler(imWebSocketHandler);
      
            server.start();
            server.join();
    		
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
    /**
     * Connects one ServerDetails, then sends a keep-alive about every 100 ms, stamped with the
     * current time in whole seconds. The loop has no exit, and interrupts during sleep are
     * ignored.
     */
    public static void testclient()
    {
    	int lvPersistent =1;
    	ServerDetails server = new ServerDetails(lvPersistent,1L,"wsserver.example",80);
    	server.connect();
    	long ff = 0;
    	while(true)
    	{
    		
    		// Integer division drops the milliseconds, e.g. 12345 ms gives 12.
    		ff = System.currentTimeMillis()/1000;
    		server.sendKeepAlive2(MessagingThread.keepAlive().toString(), ff);
    		try
        	{
        		Thread.sleep(100);
        	}
        	catch (Exception e)
        	{
        		
        	}
    	}
    }
    public static void main(String[] args)
    {

        try
        {
            // Both config paths are relative to the working directory, so the process must be
            // started from a directory that sits beside config.
            PropertyConfigurator.configure("../config/log4j.properties");
            logger.debug("");
            logger.debug("Starting Agent Server Version 8.7.01");
            logger.debug("");
                      
            StartupProperties lvProperties = StartupProperties.getInstance("../config/config.properties");
                    	   
            // this line calls the static block on the Database Driver class to initiate it
            Class.forName("com.mysql.jdbc.Driver");
            
            // The location and connection settings are given before start is called, so the
            // manager starts with its configuration in place.
            TenantAccessManager.getInstance().setLocation(lvProperties.getLocation());
            TenantAccessManager.getInstance().setConfigDataSourceInformation(lvProperties.getPrimary_connection(), lvProperties.getSecondary_connection(),
                                                                             lvProperties.getPrimary_user(), lvProperties.getPrimary_password());
            TenantAccessManager.getInstance().start();
            
            String lvMessageBusPath = StartupProperties.getInstance().getMessageBusPath();
            if (lvMessageBusPath == null)
                new MessageBusDriver();
            else
                new MessageBusDriver(lvMessageBusPath);
            
            // Waits 15 seconds after the tenant manager and message bus start, before server
            // information is read and the workers start.
            Thread.sleep(15000);
            
            lvProperties.getServerInformation();
            
                    	
            //MessagingProxy
            MessagingProxy.getInstance().start();
                  	
            //WallboardThread
            WallboardThread.getInstance().start();

            //DirectFacebook Thread
            DirectFacebookThread.getInstance().start();
            
           //TwitterDirectMsg
            TwitterDirectMsgThread.getInstance().start();
            
            //SocialRelations
            SocialRelationsThread.getInstance().start();
            
                 
            // Start Jetty
            Server server = new Server();
           
           
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(lvProperties.getListenHost());
            connector.setPort(lvProperties.getListenPort());
            QueuedThreadPool p = (QueuedThreadPool) server.getThreadPool();
            // Unlike jetty92, host and port come from the properties, and the pool allows up to
            // 400 threads.
            p.setMaxThreads(400);
          
           
            server.setConnectors(new Connector[]
            { connector });

            RenbeLioIMServlet imWebSocketHandler = new RenbeLioIMServlet();
            imWebSocketHandler.setHandler(new DefaultHandler());
            server.setHandler(imWebSocketHandler);
     
            // Start MessaginThreads
            MessagingThread.getInstance().start();
            // These workers start before server.start, so they are already running when the first
            // WebSocket connects.
            DirectMessagingThread.getInstance().start();
            ChatSessionsManager.getInstance().start();
            ActiveSessionsManagerThread.getInstance().start();
            RightnowOperationThread.getInstance().start();
            Messaging.getInstance().start();
              
            // Called only to create the Agents singleton; the returned instance is not kept.
            Agents.getInstance();
            
            // Only warnings and errors from the jetty server
            LogManager.getLogger("org.eclipse.jetty").setLevel(Level.WARN);
           
            // join blocks main until Jetty stops. An exception anywhere in main is logged and main
            // returns.
            server.start();
            server.join();
        }
        catch (Exception e)
        {
            LoggerI log = Log5jImp.getInstance();
            log.exception(e, "EXCEPTION:  Main");
        }

    }

 // fixResponseTime //////////////////////////////////////////////////////////////////////////
  	//
  	public static void fixResponseTime()
  	{
  				
  		// Reads every socialitemsreplies row whose replyTime is above the fixed cutoff, in
  		// replyTime order, into a list first. It then inserts one firstresponse row per reply
  		// through insertResponseTime, which opens its own write connection for each row. The whole
  		// result set is read before any insert starts, and the read connection stays open until
  		// finally.
  		LoggerI log = Log5jImp.getInstance();
  		log.debug("fixResponseTime::");
  			  		
  		try
         {
             Class.forName("com.mysql.jdbc.Driver");
         }
         catch (ClassNotFoundException e)
         {
        	 log.exception(e, "Agent:  fixResponseTime - EXCEPTION drive name");
             return;
         }

         ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
        
        
         // With no access object, the method ends without a log entry.
         if (odbcAccess == null)
             return;

         try
         {
     
        	 // Look for all replies with replyTime > 1382486400
  			  		
  			// Query the replies in the mysql database
  			
  			
  			String lvQuery =  "select replyTime, parentId,tenantId, profileId, userId from socialitemsreplies where replyTime > ? order by replyTime ";
  			
  			odbcAccess.CreatePrepareStatement(lvQuery);
  			odbcAccess.SetField(1,1382486400);
  			ResultSet r = odbcAccess.Select();
  			
  			// Create the fist responses data in memory
  			
  			List<FirstResponseData> lvListOfData = new LinkedList<FirstResponseData>();
  									
  			while (r.next())
  			{
  		 
  				FirstResponseData frData = new FirstResponseData(r.getString("parentId"), r.getLong("tenantId"),
  						r.getLong("replyTime"), r.getString("userId"), r.getLong("profileId"));
  				lvListOfData.add(frData);
  						 
  			}    
         
  			// Fill the data in mysql
  			for (FirstResponseData cFistData : lvListOfData)
  			{
  				// A failing insert is logged inside insertResponseTime and does not stop this
  				// loop, so the remaining replies are still written.
  				insertResponseTime(cFistData.getParentId(), cFistData.getTenantId(), cFistData.getReplyTime(),
  								   cFistData.getUserId(), cFistData.getProfileId());
  				
  			}
  			
  			log.debug("fixResponseTimes:: Terminated ");
  		    
  		} catch (Exception e) {
  			log.exception(e, "fixResponseTimes - EXCEPTION select");
  		}
      	finally
      	{
      		odbcAccess.Disconnect();
      	}
  	}
  
  	
  	//insertResponseTime  //////////////////////////////////////////////////////////////////
  	//
       public static void insertResponseTime(String id, Long tenantId, Long replyTime, Long userId, Long profileId)
       {
       	
     	// Inserts one firstresponse row on a write connection from TenantAccessManager and
     	// disconnects it in finally. Failures show only in the log. tenantId and userId must not
     	// be null, because the debug call dereferences both before any check.
     	LoggerI log = Log5jImp.getInstance();
 		log.debug("insertResponseTime::  tenantId[%s] userId[%s]",tenantId.toString(), userId.toString());
 		
 		try
         {
             Class.forName("com.mysql.jdbc.Driver");
         }
         catch (ClassNotFoundException e)
         {
             log.exception(e, "Agent:  insertResponseTime - EXCEPTION drive name");
             return;
         }

         ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.WRITE_CONNECTION);
        
         
         if (odbcAccess == null)
             return;
         
         
         try
         {
         
             // Placeholder order is id, tenantId, replyTime, userId, profileId, matching the
             // SetField positions below.
             String lvQuery =  "INSERT INTO firstresponse (id,tenantId,replyTime,userId,profileId) VALUES (?,?,?,?,?) ";
             odbcAccess.CreatePrepareStatement(lvQuery);
             odbcAccess.SetField(1, id);
             odbcAccess.SetField(2, tenantId);
             odbcAccess.SetField(3, replyTime);
             
             odbcAccess.SetField(4, userId);
             odbcAccess.SetField(5, profileId);
                           
             odbcAccess.InsertUpdate();         
         }
             
         catch (Exception e)
         {
         	log.exception(e, "insertResponseTime - EXCEPTION select");
         }
         finally
         {
         	odbcAccess.Disconnect();
         }
         
         
       }
}
