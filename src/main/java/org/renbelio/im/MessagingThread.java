/*
 * Sends queued MessageEnvelope items out to every peer server. Producers call addCommand or
 * addCherryPickMessage, which append to an unbounded work queue. run takes one envelope at a time,
 * waiting up to 30 seconds, and sends its JSON to each ServerDetails in mapOfClients. When the
 * wait ends with nothing, each server gets a fixed keep-alive message instead. The peer list comes
 * from StartupProperties and loadServers refreshes it on a timer.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MessagingThread extends Thread {
	
	/**
	 * volatile so that a write from stopThread on another thread is seen by the run loop.
	 */
	private volatile boolean alive = true;
	private static MessagingThread cInstance = null;
        private BlockingQueue<MessageEnvelope> workQueue = new LinkedBlockingQueue<MessageEnvelope>();
	/**
	 * Server id to ServerDetails; an entry is added only after its connect succeeds.
	 */
	private Map<Integer,ServerDetails> mapOfClients;

	public static MessagingThread getInstance()
	{
		if ( cInstance == null )
			cInstance = new MessagingThread();
		
		return cInstance;
	}
	
	public boolean addCommand( Long _tenantId, String _userId, String _msg, int _type  )
	{
		MessageEnvelope messageEnvelope = new MessageEnvelope( _tenantId, _userId, _msg, _type );
		// offer on an unbounded LinkedBlockingQueue returns true for any non-null element, so this
		// returns true.
		return workQueue.offer( messageEnvelope );
	}
	
	public boolean addCommand( MessageEnvelope messageEnvelope )
	{
		// Passing null makes offer throw NullPointerException.
		return workQueue.offer( messageEnvelope );
	}

	public boolean addCherryPickMessage( Long _tenantId, String _userId, String _msg, int _type, int _mediaType  )
	{
		MessageEnvelope messageEnvelope = new MessageEnvelope( _tenantId, _userId, _msg, _type );
		// Same as addCommand, except the envelope also carries the media type.
		messageEnvelope.setMediaType( _mediaType );
		return workQueue.offer( messageEnvelope );
	}

	MessagingThread() {
		alive = true;
		mapOfClients = new ConcurrentHashMap<>();
	}

	/**
	 * The peer servers as last loaded from system_resources (reloaded every 300 seconds).
	 */
	public Collection<ServerDetails> getServers() {
		return mapOfClients.values();
	}

	public void stopThread() {
		// The loop exits only after the current poll returns, so stopping can take up to 30
		// seconds.
		alive = false;
	}
		
	private void loadServers()
	{
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("");
		log.debug("Load Servers ");
		log.debug("");
		
		 StartupProperties lvProperties = StartupProperties.getInstance();
		 if ( lvProperties == null )
			 return;
		 
		 List<ServerDetails> listOfServers = lvProperties.getAllServerInformation();
		 if ( listOfServers == null )
			 return;
		 
		 for ( ServerDetails server : listOfServers )
		 {
			try
			{
				// Known ids keep their existing connection and only get host and port updated;
				// connect is called only for ids not yet in the map.
				ServerDetails tmpClient = mapOfClients.get( server.getServerId() );
				if ( tmpClient == null )
				{
					server.connect();
					mapOfClients.put( server.getServerId(), server );
				} else
				{
					tmpClient.setServerHost( server.getServerHost() );
					tmpClient.setServerPort( server.getServerPort() );
				}
			} catch ( Exception e)
			{
				log.debug("");
				log.debug("Error connecting to the server");
				log.debug("");
				
				// A failed connect or update drops the id, so the next reload tries to connect it
				// again.
				mapOfClients.remove( server.getServerId() );
			}
		}
	}


	public void run() {
		LoggerI log = Log5jImp.getInstance();
		log.debug("MessagingThread Started...");

		loadServers();

		MessageEnvelope messageEnvelope = null;
		Long lvLoadServerTime = 0L;
		
		// Built once; the same string is sent on every idle pass.
		String keepAliveMsg = keepAlive().toString();
		
		while (alive) {
            try
            {
                messageEnvelope = workQueue.poll( 30, TimeUnit.SECONDS);
            	Long lvNow = System.currentTimeMillis() / 1000;
            	// lvLoadServerTime starts at 0, so the first pass reloads right after the startup
            	// load; after that a reload needs more than 300 seconds since the last one.
            	if ( ( lvNow  - lvLoadServerTime) > (60 * 5) )
            	{
            		lvLoadServerTime = lvNow;
            		loadServers();
            	}
            	
            	if ( mapOfClients == null )
            		continue;

            	if ( messageEnvelope != null )
              	{
              		// A failing server is logged and skipped; the rest still receive the envelope.
              		for ( ServerDetails server : mapOfClients.values() )
                  	{
                  		try
                  		{
                  			server.sendMessage( messageEnvelope.getMessageJSON().toString(), lvNow );
                  		} catch ( Exception e)
                  		{
                  			log.exception( e, "EXCEPTION: MessagingThread sendMessage");
                  		}
                  	}
              	} else {
              		// send keep alive
              		try
              		{
              			// Unlike the envelope branch, a single try covers the whole loop, so a
              			// server that throws ends this round of keep-alives for the servers after
              			// it.
              			for ( ServerDetails server : mapOfClients.values() )
              			{
              				server.sendKeepAlive( keepAliveMsg, lvNow );
              			}
              		} catch ( Exception e )
              		{}
              	
              	}
            	
            } catch ( Exception e)
            {
            	log.exception( e, "EXCEPTION: MessagingThread");
            }
         }

         log.debug("MessagingThread Ended...");
	}
	
	/**
	 * Returns a header-only message, or null if building it throws; run calls toString on the
	 * result.
	 */
	public static JSONObject keepAlive()
	{
		try
		{
			JSONObject	lvMsg = new JSONObject();
			JSONObject	lvHeader = new JSONObject();
			lvHeader.put("msgType", 5000);
			lvHeader.put("tenantId", -1L );
			lvHeader.put("from", "_internal_" );
			lvMsg.put("header", lvHeader );

			return lvMsg;
		} catch ( Exception e )
		{
			return null;
		}
	}
}
