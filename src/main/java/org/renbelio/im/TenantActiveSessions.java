/*
 * Keeps the current websocket session for each agent of a tenant in a concurrent map, keyed by
 * email. addSession either creates an entry or swaps a new session into the existing entry while
 * keeping the replaced one as its old session. replaceSessionKey moves an entry to a different
 * key, and removeSession drops it. getSession returns null for a null or unknown key.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;

//
// map of agent email to session
//
public class TenantActiveSessions {
	
	/**
	 * ConcurrentHashMap does not accept null keys or values, so getSession, addSession and
	 * removeSession return early on a null email.
	 */
	Map<String, TenantAgentSession> mapOfAgentsSession = new ConcurrentHashMap<String, TenantAgentSession>();

	public Session	getSession(String email){
		if( email == null) return null;
		TenantAgentSession tenantAgentSession = mapOfAgentsSession.get(email);
		if(tenantAgentSession == null) return null;
		else return tenantAgentSession.getSession();
	}

	public void replaceSessionKey(String oldKey, String newKey){
		if( newKey == null) return;
		TenantAgentSession tenantAgentSession = mapOfAgentsSession.get(oldKey);
		if( tenantAgentSession != null){
			// The entry is stored under the new key before the old key is removed.
			mapOfAgentsSession.put(newKey, tenantAgentSession);
			mapOfAgentsSession.remove(oldKey);
		}
	}

	// return 1 - we added new, 0 - we already have connection. -1 error
	public int addSession(String email, Session session){
		if( email == null || session == null) return -1;

		LoggerI log = Log5jImp.getInstance();
		
		TenantAgentSession tenantAgentSession = this.mapOfAgentsSession.get(email);
		if(tenantAgentSession != null){
			// The comparison is by reference: the same session object returns 0 and leaves the old
			// session unchanged.
			if(tenantAgentSession.getSession() == session ) return 0;  // same

			// The replaced session is kept as the old session, and the caller gets 1, as it would
			// for a new entry.
			tenantAgentSession.setOldSession(tenantAgentSession.getSession());
			log.debug("TenantActiveSessions:: set NEW session for [%s]",  email);
			tenantAgentSession.setSession(session);
			
		} else {
			log.debug("TenantActiveSessions:: set NEW session for [%s]",  email);
			tenantAgentSession = new TenantAgentSession(email, session);
			mapOfAgentsSession.put(email, tenantAgentSession);
		}

		return 1;
	}

	public void removeSession(Long tenantId, String email){
		if( email == null) return;
		LoggerI log = Log5jImp.getInstance();
		try{
			log.debug("TenantActiveSessions::removeSession for [%s]",  email);
			mapOfAgentsSession.remove(email);
		}catch(Exception e){}
	}
	
	
	
}
