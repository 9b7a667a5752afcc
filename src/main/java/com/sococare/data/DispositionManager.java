package com.sococare.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispositions an agent can give an item. socialitems.dispositionId -1 (new), 0 (pushed back to
 * the queue) and 1 (DEFAULT_DISPOSITIONID) count as not yet dispositioned, above 1 as a tenant
 * disposition from the dispositions table, below -1 as dropped (DispositionHandler, -1000).
 */
public class DispositionManager
{
	/**
	 * "REVIEW - no action taken": set when an agent abandons an item, which stays in the queue.
	 */
	public static final Long DEFAULT_DISPOSITIONID = 1L;

	/**
	 * The built-in review disposition followed by the tenant's own (ids above 1); on a database
	 * problem only the built-in one comes back, never null.
	 */
	public static JSONArray getDispositions(String username, Long tenantId)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getDispositions", username);

		JSONArray lvJsonArray = new JSONArray();
		// The built-in entry is not read from the table. The query below skips id 1 and lower, so
		// it never appears twice.
		lvJsonArray.put(toJSON(DEFAULT_DISPOSITIONID, "Review - no action taken"));

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		// Without a connection the agent still gets the review disposition.
		if (odbcAccess == null)
			return lvJsonArray;

		try
		{
			// Sorted by id so the list order stays the same between calls.
			odbcAccess.CreatePrepareStatement("SELECT id, name FROM dispositions WHERE tenantId = ? AND deletionTime = 0 AND id > 1 ORDER BY id");
			odbcAccess.SetField(1, tenantId);

			ResultSet r = odbcAccess.Select();
			while (r.next())
				lvJsonArray.put(toJSON(r.getLong("id"), r.getString("name")));
		}
		catch (Exception e)
		{
			// Rows read before the failure stay in the list.
			log.exception(e, "Agent[%s]:  getDispositions - EXCEPTION select", username);
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return lvJsonArray;
	}

	private static JSONObject toJSON(long id, String name)
	{
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("name", name);
		return lvJSON;
	}
}
