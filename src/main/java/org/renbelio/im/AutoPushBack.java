/*
 * Tracks chat items that were handed out and pushes them back to the general queue when nobody
 * handles them within five minutes, recording each step in the tenant's agentStickinessTracking
 * table. Callers add a SocialItem to an in-memory map keyed by item id, and checkItemsInQueue
 * expires entries older than 300 seconds. For each expired item still open in socialitems, the
 * row's assignment fields are reset to zero and the tracking row's assignedTime is overwritten
 * with TYPE_MOVED_TO_QUEUE. Each database call opens a write connection for the tenant and
 * disconnects it in a finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AutoPushBack {
	LoggerI log = com.re.common.logger.Log5jImp.getInstance();
	
	/**
	 * Keyed by SocialItem id, so adding an item whose id is already present replaces the earlier
	 * entry. The concurrent map lets checkItemsInQueue remove entries while it iterates, and lets
	 * other threads add or remove at the same time without ConcurrentModificationException.
	 */
	private Map<String, SocialItem> autoPushback = new ConcurrentHashMap<String, SocialItem>();
	
	private static AutoPushBack cInstance = null;

	/**
	 * Negative codes that trackUnassignedItem writes into agentStickinessTracking.assignedTime.
	 * That column therefore holds 0 while an item is only offered, epoch seconds once it is
	 * assigned, or one of these codes.
	 */
	public static int TYPE_REFUSHED = -100;
	public static int TYPE_MOVED_TO_QUEUE = -200;
	public static int TYPE_UNDEFINED = -300;
	
	/**
	 * Creates the shared instance on first use; synchronized so that two threads calling at once
	 * cannot both create one.
	 */
	public static synchronized AutoPushBack getInstance()
	{
		if (cInstance == null)
		{
			cInstance = new AutoPushBack();
		}
		return cInstance;
	}

	public AutoPushBack()
	{
		
	}
	
	/**
	 * Null items are ignored, and any exception from the item or the map is swallowed, so callers
	 * get no signal that an add failed.
	 */
	public void addItemToQueue(SocialItem pSocialItem)
	{
		try
		{
			if (pSocialItem == null)
			{
				return;
			}

			log.debug("AutoPushBack::adding %s to pushback queue", pSocialItem.getId());
			
			autoPushback.put(pSocialItem.getId(), pSocialItem);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Also called by the database methods after their updates. A null id makes
	 * ConcurrentHashMap.remove throw, which the empty catch absorbs.
	 */
	public void removeItemFromQueue(String itemId)
	{
		try
		{
			log.debug("AutoPushBack::removing %s to pushback queue", itemId);

			autoPushback.remove(itemId);
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void checkItemsInQueue()
	{
		try
		{
			// Now is taken once, in epoch seconds, and compared against getStartTime, so start
			// times must be in seconds too. Example: start 1000 and now 1301 gives 301, which
			// expires; a difference of exactly 300 does not.
			long lvtime = System.currentTimeMillis()/1000;
			SocialItem lvItem = null;
			
			long lvTenantId = -1;
			String lvItemId = null;
			
			log.debug("");
			log.debug("AutoPushBack::number of items on queue before %s",autoPushback.size());
			log.debug("");
			// Removing the current entry inside this loop is allowed because ConcurrentHashMap
			// iterators are weakly consistent. An exception from any item ends the whole pass
			// silently and leaves later items for the next call.
			for (Map.Entry<String, SocialItem> entry : autoPushback.entrySet())
			{
				lvItem = entry.getValue();
				
				if ( (lvtime - lvItem.getStartTime()) > 300L) //in seconds
				{
					lvItemId = lvItem.getId();
					lvTenantId = lvItem.getTenantId();
					
					// Items with a disposition or a response are dropped from the map without
					// touching the database; an item missing from socialitems counts as open.
					if (!checkIfClosed(lvTenantId, lvItemId))
					{
						// by pusback
						moveItemToGeneralQueue(lvTenantId, lvItemId);
						trackUnassignedItem(lvTenantId, lvItemId, TYPE_MOVED_TO_QUEUE);
					}
					
					// Reached for every expired item, closed or not, so each expired entry leaves
					// the map even if the updates above failed.
					removeItemFromQueue(lvItemId);
				}
			}
			log.debug("");
			log.debug("AutoPushBack::number of items on queue after %s",autoPushback.size());
			log.debug("");
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Clears workedById, wasResponded, assignedTime and dispositionId on the socialitems row so
	 * the item is no longer tied to an agent.
	 */
	private boolean moveItemToGeneralQueue(Long tenantId, String itemId)
	{
		log.debug("");
		log.debug("AutoPushBack::moveItemToQueue");
		log.debug("  tenant [%s] item [%s]", tenantId, itemId);
		try {
			// Loads the MySQL JDBC driver class; if it is not on the classpath, the method logs
			// and gives up before opening a connection.
			Class.forName ("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "AutoPushBack::moveItemToQueue - EXCEPTION drive name");
			return false;
		}

		// A null accessor means there is no write connection for this tenant, and the update is
		// skipped.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return false;
		}
		
		try 
		{
			String lvQuery = "UPDATE socialitems SET workedById = 0, wasResponded = 0, assignedTime = 0, dispositionId = 0 WHERE id = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
	
			odbcAccess.InsertUpdate();
		} 
		catch (Exception e) 
		{
			log.exception(e, "AutoPushBack::moveItemToQueue- EXCEPTION UPDATE");
		} 
		finally 
		{
			// Runs whether or not the update threw, so the connection is released on every path
			// past the null check.
			odbcAccess.Disconnect();
		}
		removeItemFromQueue(itemId);		
		return false;		
	}
	
	/**
	 * Stamps the tracking row made by trackOfferedItem with the current epoch seconds as the
	 * assignment time. It then drops the item from the expiry map so it is not pushed back.
	 */
	public boolean trackAssignedItem(Long tenantId, String itemId)
	{
		log.debug("");
		log.debug("AutoPushBack::trackAssignedItem");
		log.debug("  tenant [%s] item [%s]", tenantId, itemId);
		try {
			Class.forName ("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "AutoPushBack::trackAssignedItem - EXCEPTION drive name");
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return false;
		}
		
		long lvNow = System.currentTimeMillis()/1000;
		
		try 
		{
			String lvQuery = "UPDATE agentStickinessTracking SET assignedTime = ? WHERE itemid = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, lvNow);
			odbcAccess.SetField(2, itemId);
	
			odbcAccess.InsertUpdate();
		} 
		catch (Exception e) 
		{
			log.exception(e, "AutoPushBack::trackAssignedItem- EXCEPTION UPDATE");
		} 
		finally 
		{
			odbcAccess.Disconnect();
		}
		removeItemFromQueue(itemId);		
		return false;		
	}
	
	/**
	 * Inserts a new tracking row with the offer time and assignedTime 0, but only when the item
	 * already exists in socialitems. A null item, missing driver, missing connection or missing
	 * row returns without writing.
	 */
	public void trackOfferedItem(SocialItem pItem, long agentId)
	{
		if (pItem==null){
			return;
		}
		ODBCAccess odbcAccess = null;
		try
		{
			log.debug("");
			log.debug("AutoPushBack::trackOfferedItem");
			log.debug("  tenant [%s] item [%s] agent [%s]", pItem.getTenantId(), pItem.getId(), agentId);
			try {
				Class.forName ("com.mysql.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				log.exception(e, "AutoPushBack::trackOfferedItem - EXCEPTION drive name");
				return;
			}
	
			odbcAccess = TenantAccessManager.getInstance().getODBCAccess(pItem.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
			long lvNow = System.currentTimeMillis()/1000;
			
			if (odbcAccess == null)
			{
				return;
			}
			
			// itemExist opens and closes its own connection, so two connections are held for the
			// tenant while this check runs.
			if (!itemExist(pItem.getTenantId(), pItem.getId()))
			{
				return;
			}
			
			
	
			String lvQuery = "INSERT INTO agentStickinessTracking (itemId, agentId, offeredTime, assignedTime) VALUES (?,?,?,?)  ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, pItem.getId());
			odbcAccess.SetField(2, agentId);
			odbcAccess.SetField(3, lvNow);
			odbcAccess.SetField(4, 0);
	
			odbcAccess.InsertUpdate();
		}
		catch(Exception e)
		{
			log.exception(e, "AutoPushBack::trackOfferedItem- EXCEPTION UPDATE");
		}
		finally 
		{
			if (odbcAccess != null)
			{
				odbcAccess.Disconnect();
			}
		}
	}
	
	/**
	 * Stores the given type code, such as TYPE_MOVED_TO_QUEUE, in assignedTime in place of a time,
	 * then drops the item from the expiry map.
	 */
	public void trackUnassignedItem(Long tenantId, String itemId, int type)
	{
		log.debug("");
		log.debug("AutoPushBack::trackRefusedItem");
		log.debug("  tenant [%s] item [%s]", tenantId, itemId);
		try {
			Class.forName ("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "AutoPushBack::trackRefusedItem - EXCEPTION drive name");
			return;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return;
		}
		
		try 
		{
			String lvQuery = "UPDATE agentStickinessTracking SET assignedTime = ? WHERE itemid = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, type);
			odbcAccess.SetField(2, itemId);
	
			odbcAccess.InsertUpdate();
		} 
		catch (Exception e) 
		{
			log.exception(e, "AutoPushBack::trackRefusedItem- EXCEPTION UPDATE");
		} 
		finally 
		{
			odbcAccess.Disconnect();
		}
		removeItemFromQueue(itemId);		
	}
	
	/**
	 * Counts the item as closed when dispositionId or wasResponded is above zero; for example,
	 * dispositionId 0 with wasResponded 1 gives true. A missing row, missing driver or connection,
	 * or a query error all give false.
	 */
	private boolean checkIfClosed(Long tenantId, String itemId)
	{
		log.debug("");
		log.debug("AutoPushBack::checkIfClosed");
		log.debug("  tenant [%s] item [%s]", tenantId, itemId);
		try {
			Class.forName ("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "AutoPushBack::checkIfClosed - EXCEPTION drive name");
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return false;
		}
		
		try 
		{
			String lvQuery = "SELECT wasResponded, dispositionId FROM socialitems WHERE id = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
	
			ResultSet r = odbcAccess.Select();
			
			if (!r.next()) 
			{
				return false;
			}
			
			long dispositionId = r.getLong("dispositionId");
			long wasResponded = r.getLong("wasResponded");
			if ((dispositionId <= 0) && (wasResponded <= 0))
			{
				return false;
			}
			else
			{
				return true;				
			}
		} 
		catch (Exception e) 
		{
			log.exception(e, "AutoPushBack::checkIfClosed- EXCEPTION UPDATE");
			return false;
		} 
		finally 
		{
			// The finally block runs after the return value is computed, so the connection is
			// closed before the caller sees the result.
			odbcAccess.Disconnect();
		}		
	}
	
	/**
	 * True only if a socialitems row with this id is returned; every failure path reports false.
	 */
	private boolean itemExist(Long tenantId, String itemId)
	{
		log.debug("");
		log.debug("AutoPushBack::itemExist");
		log.debug("  tenant [%s] item [%s]", tenantId, itemId);
		try {
			Class.forName ("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			log.exception(e, "AutoPushBack::itemExist - EXCEPTION drive name");
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			return false;
		}
		
		try 
		{
			String lvQuery = "SELECT * FROM socialitems WHERE id = ? ";
			
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
	
			ResultSet r = odbcAccess.Select();
			
			if (!r.next()) 
			{
				return false;
			}
			else
			{
				return true;				
			}
		} 
		catch (Exception e) 
		{
			log.exception(e, "AutoPushBack::itemExist- EXCEPTION UPDATE");
			return false;
		} 
		finally 
		{
			odbcAccess.Disconnect();
		}		
	}

}
