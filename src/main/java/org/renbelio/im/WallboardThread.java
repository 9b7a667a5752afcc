/*
 * Caches wallboard totals per tenant and keeps some of them fresh from a background loop. Calling
 * getWallboardTotals for a tenant registers that tenant in mapOfTenants. While running, the thread
 * recomputes the group and profile totals and the agent supervisor totals for every registered
 * tenant about every ten seconds. Totals loaded through getTotals are cached on first request and
 * are not refreshed by the loop. All maps are ConcurrentHashMaps, so request threads and the loop
 * can read and write them at the same time.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallboardThread extends Thread {
	// alive is used as a shutdown flag
    private volatile boolean alive = true;
	/**
	 * Shared instance handed out by getInstance.
	 */
	private static WallboardThread cInstance = null;
    
	/**
	 * Filled only by getTotals, and the same array is also put into localTenants.
	 */
	private Map<Long, JSONArray>		mapOfWallboardTotals = new ConcurrentHashMap<Long, JSONArray> ();
	private Map<Long, JSONArray>		localTenants = new ConcurrentHashMap<Long, JSONArray> ();
	/**
	 * Combined group and profile JSON per tenant. Each refresh pass replaces the entry.
	 */
	private Map<Long, JSONObject>		mapOfTenantsTotals = new ConcurrentHashMap<Long, JSONObject> ();
	
	/**
	 * Used as a set of tenants to refresh: the key and the value are the same id.
	 */
	private Map<Long, Long>				mapOfTenants = new ConcurrentHashMap<Long, Long> ();
	
	/**
	 * Latest supervisor totals per tenant, replaced only when a load returns a non-null result.
	 */
	private Map<Long, JSONArray>		mapOfAgentTotals = new ConcurrentHashMap<Long, JSONArray> ();
	private Map<Long, Long>				mapOfLastAgentTotals = new ConcurrentHashMap<Long, Long> ();
	
	/**
	 * Creating the instance does not start the thread; run executes only after start is called.
	 */
	public static WallboardThread getInstance () {
		
		if (cInstance == null) {
			cInstance = new WallboardThread ();
			
		}
		return cInstance;
	}
	
	WallboardThread () {
		
		alive = true;
	}
	
	
	/**
	 * Builds a new SupervisorGroupTotals on each call. A null result is returned but not cached,
	 * so the previous cached value stays in place.
	 */
	public JSONArray getAgentSupervisorTotals (Long pTenantId) {
		// Retrieve agents total...
		SupervisorGroupTotals lvTotals = new SupervisorGroupTotals ();
		
		JSONArray lvResult = lvTotals.getSupervisorTotals (pTenantId);
		if (lvResult != null) {
			mapOfAgentTotals.put (pTenantId, lvResult);
		}
		return lvResult;
	}
	
	/**
	 * Reads the cache first and loads synchronously on a miss. The cached value is refreshed later
	 * only if the tenant is also registered through getWallboardTotals.
	 */
	public JSONArray getAgentTotals (Long pTenantId) {
		JSONArray result = mapOfAgentTotals.get (pTenantId);
		
		if (result == null) {
			result = getAgentSupervisorTotals (pTenantId);
		}
		
		return result;
	}
	
	public JSONArray getTotals (Long pTenantId) {
		LoggerI log = Log5jImp.getInstance ();
		JSONArray result = mapOfWallboardTotals.get (pTenantId);
		
		
		// On a miss, the result is loaded once and cached. The run loop never reloads this map.
		if (result == null) {
			log.debug ("WallboardThread getTotals adding tenant to the list [%s]", pTenantId.toString ());
			result = Tenants.getWallboardTotals ("WallboardThread", pTenantId);
			mapOfWallboardTotals.put (pTenantId, result);
			localTenants.put (pTenantId, result);
			
			
		}
		return result;
	}
	
	/**
	 * A cache hit returns immediately. On a miss, the tenant is registered for periodic refresh
	 * and loaded synchronously on the caller's thread.
	 */
	public JSONObject getWallboardTotals (Long pTenantId) {
		JSONObject result = mapOfTenantsTotals.get (pTenantId);
		
		if (result != null) {
			return result;
		}
		mapOfTenants.put (pTenantId, pTenantId);
		return getWallboardTotalsFromDatabase (pTenantId);
		
	
	}
	
	
	/**
	 * Copies the group and profile maps into lists, sorts each list by name ignoring case, and
	 * wraps them as {groups, profiles}. A null map produces an empty array. The result replaces
	 * the tenant's cached entry.
	 */
	private JSONObject getWallboardTotalsFromDatabase (Long pTenantId) {
		LoggerI log = Log5jImp.getInstance ();
		log.debug ("  - getWallboardTotals  adding tenant to the list [%s]", pTenantId.toString ());
		
		List<WallboardTotals> lvGroupTotals = new LinkedList<WallboardTotals> ();
		List<WallboardTotals> lvProfilesTotals = new LinkedList<WallboardTotals> ();
		
		
		JSONArray lvGroupTotalsJson = new JSONArray ();
		JSONArray lvProfilesTotalsJson = new JSONArray ();
		
		
		Map<Long, WallboardTotals> groupsTotals = Tenants.getWallboardGroupTotals (pTenantId);
		
		Map<Long, WallboardTotals> profilesTotals = Tenants.getWallboardProfilesTotals (pTenantId);
		
		//Load the data into lists, then sort...
		if (groupsTotals != null) {
			//Add all groups to the list...
			for (Map.Entry<Long, WallboardTotals> entry : groupsTotals.entrySet()) {
				lvGroupTotals.add (entry.getValue ());
			}			
		}
		if (profilesTotals != null) {
			//Add all profiles to the list...
			for (Map.Entry<Long, WallboardTotals> entry : profilesTotals.entrySet()) {
				lvProfilesTotals.add (entry.getValue ());
			}
			
		}
		
		
		// The sort uses WallboardTotals.compareTo, so groups whose names differ only in case
		// compare as equal.
		Collections.sort (lvGroupTotals);
		Collections.sort (lvProfilesTotals);
		
		for (WallboardTotals total: lvGroupTotals) {
			lvGroupTotalsJson.put (total.toJSON ());
		}
		
		for (WallboardTotals total: lvProfilesTotals) {
			lvProfilesTotalsJson.put (total.toJSON ());	}
		
		JSONObject result = new JSONObject ();
		try {
			result.put ("groups", lvGroupTotalsJson);
			result.put ("profiles", lvProfilesTotalsJson);
		}
		catch (Exception e) {
			
		}
		
		//Store results ...			
		mapOfTenantsTotals.put (pTenantId, result);
		
		return result;
	}
	/**
	 * Ids of 0 or less are ignored; removal stops the periodic refresh and drops the cached
	 * totals.
	 */
	public void removeTenantFromWallboardTotals (long tenantid) {
		// If a tenant is removed while a refresh pass is running, the loop may still refresh it
		// once and write its entry back into mapOfTenantsTotals.
		if (tenantid > 0) {
			mapOfTenants.remove (tenantid);
			mapOfTenantsTotals.remove (tenantid);
		}
		
		
	}
	
	public void stopThread () {
		// The loop sees the volatile flag only after its current pass and sleep finish, so
		// stopping can take up to about ten seconds plus the pass time.
		alive = false;
	}
	
	public void run() {
		LoggerI log = Log5jImp.getInstance ();
		
		log.debug ("WallboardThread Started...");
		
		while (alive) {
			try {

				// The iteration runs over a live concurrent view, so tenants added or removed
				// during a pass may or may not be included.
				for (Map.Entry<Long, Long> entry : mapOfTenants.entrySet()) {
					
					log.debug ("  [Supervisor thread] WallboardThread getting totals for tenant [%s]", entry.getKey ().toString ());
					
					// Retrieve tenant supervisor totals...
					getWallboardTotalsFromDatabase (entry.getKey ());
					
					// Retrieve agents total...
					getAgentSupervisorTotals (entry.getKey ());
					
				}
				 
				Thread.sleep (10000l);
			}
			catch (Exception e) {
				// Any exception, including an interrupt during the main sleep, ends the current
				// pass. The loop then waits another ten seconds and starts again from the first
				// tenant. Interrupts are ignored here, so only stopThread ends the thread.
				try {
					Thread.sleep (10000l);
				}
				catch (InterruptedException ie) {
				}
			}
		}
		
		log.debug ("WallboardThread Ended...");
	}
}
