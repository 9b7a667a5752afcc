/*
 * Tracks which tenants this server owns and keeps its bus subscriptions in step with that.
 * loadTenants reads each tenant's current server from the database into mapOfTenantServers and
 * calls verifyTenant, which starts a Messaging subscription for tenants assigned to this server,
 * stops it for tenants that moved elsewhere, and records subscription ids in mapOfMyTenants. run
 * loads once at startup and then reloads on a timer. Separately, mapOfTenantActiveSessions holds
 * websocket sessions per tenant, keyed by email and, when available, by external id;
 * sendMessageToSession uses these keys to deliver text.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;

public class MessagingProxy extends Thread {
	private static MessagingProxy cInstance = null;
	private boolean alive;
        /**
         * run only uses this queue as a timed wait; any id offered ends the 30-second wait early
         * and is then dropped.
         */
        private BlockingQueue<Long> workQueue = new LinkedBlockingQueue<Long>();
	/**
	 * Tenant id to its current master server, refreshed on every loadTenants.
	 */
	Map<Long, TenantServers> mapOfTenantServers;
	Map<Long, TenantActiveSessions> mapOfTenantActiveSessions;
	/**
	 * Tenant id to the id startListeningToQueue returned; a key here means this server is
	 * consuming that tenant's messages.
	 */
	Map<Long, String> mapOfMyTenants;
	public static MessagingProxy getInstance()
	{
		if ( cInstance == null )
			cInstance = new MessagingProxy();
		
		return cInstance;
	}
	
	/**
	 * _handledByServerId is the server the database lists for the tenant; it is compared with this
	 * server's configured id.
	 */
	public void verifyTenant( Long _tenantId, int _handledByServerId )
	{
		if ( _handledByServerId == StartupProperties.getInstance().getServerId())
		{
			/*
			 * My tenant, make sure we have no started up the message queue
			 */
			String lvId = mapOfMyTenants.get( _tenantId );
			if ( lvId != null )
			{
				//already have an id
				return;
			}
			
			/*
			 * Start a consumer
			 */
			lvId = Messaging.getInstance().startListeningToQueue( _tenantId );
			// A null id leaves the tenant unrecorded, so the next call for the same owner tries to
			// subscribe again.
			if ( lvId == null )
				return;
		    
			mapOfMyTenants.put( _tenantId, lvId );
		    	return;
	        }

		/*
		 * Is this a tenanat which we used to handle, make sure we clean it up
		 */
		String lvId = mapOfMyTenants.get( _tenantId );
		// The tenant was not ours before and is not ours now, so there is nothing to release.
		if ( lvId == null )
		{
			return;
		}

		// The entry is removed before stopping, so even if stopListeningToQueue fails, which it
		// only logs, this server treats the tenant as released.
		mapOfMyTenants.remove( _tenantId );
		Messaging.getInstance().stopListeningToQueue( _tenantId, lvId );
			
	}

	public void printTenantsImHandling()
	{
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("");
		log.debug(" ----------------------------------------");
		log.debug("| Tenants im handling right now");
		log.debug("|");
		try
		{
			for ( Map.Entry<Long, String> entry : mapOfMyTenants.entrySet())
			{
				log.debug("|  %s", entry.getKey() );
			}
		} catch ( Exception e)
		{}
		log.debug("|");
		log.debug(" ----------------------------------------");
		log.debug("");
	}
	
	public MessagingProxy()
	{
		mapOfTenantServers = new ConcurrentHashMap<Long, TenantServers>();
		mapOfTenantActiveSessions = new ConcurrentHashMap<Long,TenantActiveSessions>();
		mapOfMyTenants = new ConcurrentHashMap<Long,String>();
		alive = true;
	}
	
	public void addActiveSession( Long _tenantId, String _email, Session _session )
	{
		// Non-positive tenant ids are rejected, so tenant 0 or -1 never gets a session map.
		if ( _email == null || _session == null || _tenantId == null || _tenantId <= 0 )
		return;
		
		LoggerI log = Log5jImp.getInstance();
		int result;
			
		TenantActiveSessions tenantActiveSessions = mapOfTenantActiveSessions.get( _tenantId);
		// The tenant's session map is created on first use.
		if ( tenantActiveSessions == null )
		{
			tenantActiveSessions = new TenantActiveSessions();
			mapOfTenantActiveSessions.put( _tenantId, tenantActiveSessions );
		}
		
		log.debug("addActiveSession:: Adding Active Session [%s]", _email);
		result = tenantActiveSessions.addSession( _email, _session );
		// Only when addSession returns 1 is the same session also stored under the agent's
		// external id, giving sendMessageToSession a second key to find it.
		if ( result == 1 )
		{
			String externalId = Agents.getExternalIdFromEmail( _tenantId, _email );
			if ( externalId != null )
				tenantActiveSessions.addSession( externalId, _session );
		}  
	}

	public void removeActiveSession( Long _tenantId, String _email, Session _session )
	{
		if ( _email == null || _session == null || _tenantId == null || _tenantId <= 0 )
		return;
		
		LoggerI log = Log5jImp.getInstance();
		
			
		TenantActiveSessions tenantActiveSessions = mapOfTenantActiveSessions.get( _tenantId);
		if ( tenantActiveSessions == null )
		{
			return;
		}
		
		log.debug("removeActiveSession:: Adding Active Session [%s]", _email);
		tenantActiveSessions.removeSession( _tenantId, _email );
		
	}

	public void sendMessageToSession( Long _tenantId, String _email, String _msg )
	{
		// A missing tenant, email or text means no send and no log.
		if ( _email == null || _tenantId == null || _msg == null )
			return;
		
		LoggerI log = Log5jImp.getInstance();
		
		try
		{
			log.debug("ClientWebSocket:: sendMessageToSession tenantId[%s]", _tenantId.toString() );
			
			TenantActiveSessions tenantActiveSessions = mapOfTenantActiveSessions.get( _tenantId );
			if ( tenantActiveSessions == null )
				return;
			
			log.debug("ClientWebSocket:: sendMessageToSession tenantId[%s] email[%s]", _tenantId.toString(), _email );
			
			Session session = tenantActiveSessions.getSession( _email );
			// Falls back to the external id when nothing is stored under the email, matching the
			// second key addActiveSession may add.
			if ( session == null )
			{
				String externalId = Agents.getExternalIdFromEmail( _tenantId, _email );
				if ( externalId == null )
					return;
			
				session = tenantActiveSessions.getSession( externalId );
				if ( session == null )
					return;
			}
			
			log.debug("ClientWebSocket:: sendMessageToSession tenantId[%s] email[%s] SENT MESSAGE", _tenantId.toString(), _email );
			
	        	// sendStringByFuture queues the text and returns without waiting for delivery;
	        	// anything thrown here is absorbed by the catch below.
	        	session.getRemote().sendStringByFuture( _msg );
		} catch ( Exception e)
		{}
	}
	
	public boolean isMyMessage( Long _tenantId )
	{
		if ( _tenantId == null )
			return false;
		
		TenantServers lvTenantConnections = mapOfTenantServers.get( _tenantId );
		// A tenant not yet loaded by loadTenants gives false.
		if ( lvTenantConnections == null )
			return false;
		
		// Returns true only when the tenant's master server equals this server's id; for example
		// master 3 gives true on server 3 and false on server 4.
		if ( lvTenantConnections.getMasterServerId() == StartupProperties.getInstance().getServerId() )
			return true;
		
		return false;
	}
	
	public TenantServers getTenantConnections( Long _tenantId )
	{
		if ( _tenantId == null )
			return null;
		
		return mapOfTenantServers.get( _tenantId );
	}
	
	public void loadTenants()
	{
		LoggerI log = Log5jImp.getInstance();
		
		log.debug("");
		log.debug("Tenants::Loading tenants....");
		
		// Passes -1L as the tenant id for a read connection; a null result skips the whole load,
		// including the printed summary.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess( -1L, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return;
		    	
		// Each row gives one tenant's current server, filtered to resource_type 2.
		odbcAccess.CreatePrepareStatement("SELECT current_server, tenantid FROM tenant_resources WHERE resource_type = 2");
		    	
		ResultSet r = odbcAccess.Select();
		try {

	    	    while (r.next()) {
			Long lvTenantId = r.getLong("tenantid");
			int lvMasterServerId = r.getInt("current_server");
	    	    	
			TenantServers lvTenantConnections = mapOfTenantServers.get( lvTenantId );
			// New tenants get a TenantServers entry and known ones only have their master id
			// updated; in both cases verifyTenant runs with the latest owner.
			if ( lvTenantConnections == null )
			{
				lvTenantConnections = new TenantServers( lvTenantId, lvMasterServerId );
				mapOfTenantServers.put( lvTenantId, lvTenantConnections );
				verifyTenant( lvTenantId, lvMasterServerId );
			} else
			{
				lvTenantConnections.setMasterServerId( lvMasterServerId );
				verifyTenant( lvTenantId, lvMasterServerId );
			}
	    	    }
		} catch (Exception e) {
			// An exception stops reading further rows; tenants already processed keep their
			// updates.
			log.exception( e, "EXCEPTION: Tenants::loadTenants");
            	} finally {
			// The connection is closed and the owned tenants are printed whether or not the read
			// succeeded.
			odbcAccess.Disconnect();
			printTenantsImHandling();
		}
	}
	
	public void run()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("MessagingProxy Started...");

		loadTenants();
		
		// Starting at 0 makes the first pass reload again. On an idle queue the polls end at 30,
		// 60, 90 and 120 seconds: 30-0>60 reloads at 30, then 120-30=90>60 reloads at 120, so idle
		// reloads fall about 90 seconds apart.
		Long lvLoadTenantsTime = 0L;
		while (alive)
		{
            		try
            		{
              			workQueue.poll( 30, TimeUnit.SECONDS);
            			Long lvNow = System.currentTimeMillis() / 1000;
            			if ( ( lvNow  - lvLoadTenantsTime) > (60) )
            			{
            				lvLoadTenantsTime = lvNow;
            				loadTenants();
            			}
            		} catch ( Exception e)
            		{
                 		log.exception( e, "EXCEPTION: MessagingProxy");
            		}
         	}

         	log.debug("MessagingThread Ended...");
	}
}
