/*
 * Static helpers that read and write tenant-scoped cluster data through ODBCAccess connections
 * handed out by TenantAccessManager. get lists a tenant's clusters as JSON; set assigns a cluster
 * id to a social item by updating first and falling back to add's insert when no row matched. Each
 * method loads the MySQL driver, gets a connection, runs CreatePrepareStatement, SetField and then
 * Select or InsertUpdate, and disconnects in finally. Failures give an empty array or -1.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class Clusters {

	public static JSONArray get(String pUsername,Long tenantId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getCluseters", pUsername);
		JSONArray lvJsonArray = new JSONArray();
		
		String drivername = "com.mysql.jdbc.Driver";
		try {
			Class.forName(drivername);
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  getCluseters - EXCEPTION drive name", pUsername);
			return lvJsonArray;
		}
		
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.READ_CONNECTION);
		// No connection for the tenant means nothing to disconnect, so the empty array is returned
		// directly.
		if (odbcAccess==null) {
			return lvJsonArray;
		}
		
		try {
			// Only rows whose deletionTime is 0 are listed.
			String lvQuery = "SELECT id,name FROM clusters WHERE tenantId = ? AND deletionTime = 0";

			log.debug("Agent[%s]:  getCluseters query [%s] ", pUsername, lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				Cluster lvCluster = new Cluster();
				
				lvCluster.setId(r.getLong("id"));
				lvCluster.setName(r.getString("name"));
				
				lvJsonArray.put(lvCluster.toJSON());
			}
			log.debug("Agent[%s]:  getCluseters got issues ", pUsername);
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  getCluseters - EXCEPTION select", pUsername);
		} finally {
			// Runs on both the success and exception paths, so the connection is released even
			// when a row fails to read.
			odbcAccess.Disconnect();
		}
		return lvJsonArray;

	}

	/**
	 * Returns the affected row count from the update, else add's result, else -1 on any failure.
	 */
	public static int set(Long tenantId,String pUsername, String itemId, Long id) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  setCluster itemd[%s] id[%d]", pUsername, itemId, id);

		String drivername = "com.mysql.jdbc.Driver";
		try {
			Class.forName(drivername);
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  setCluster - EXCEPTION drive name", pUsername);
			return -1;
		}
		

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess==null) {
			return -1;
		}
		try {

			String lvQuery = "UPDATE socialitemstags SET manualissue = ?  WHERE socialItemid = ?";

			log.debug("Agent[%s]:  setCluster query [%s] ", pUsername, lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, itemId);
			int lvResult = odbcAccess.InsertUpdate();
			log.debug("Agent[%s]:  setCluster update cluster result [%d] ", pUsername, lvResult);
			// Example: an item with no tag row updates 0 rows, so add inserts it and its count of
			// 1 is returned.
			if (lvResult >=1) {
				return lvResult;
			}
			// add opens its own write connection while this one is still open; this one is closed
			// by the finally after add returns.
			return add(tenantId,pUsername, itemId, id);

		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  setCluster - EXCEPTION select", pUsername);
		} finally {
			odbcAccess.Disconnect();
		}
		return -1;
	}

	public static int add(Long tenantId,String pUsername, String itemId, Long id) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  addCluseter itemd[%s] id[%d]", pUsername, itemId, id);

		String drivername = "com.mysql.jdbc.Driver";
		try {
			Class.forName(drivername);
		} catch (ClassNotFoundException e) {
			log.exception(e, "Agent[%s]:  addCluseter - EXCEPTION drive name", pUsername);
			return -1;
		}
	
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,
				TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess==null) {
			return -1;
		}
		try {

			String lvQuery = "INSERT into socialitemstags (socialItemid,manualissue) VALUES (?,?)";

			log.debug("Agent[%s]:  addCluseter query [%s] ", pUsername, lvQuery);
			odbcAccess.CreatePrepareStatement(lvQuery);
			// Bound in the insert's column order, item first and cluster id second, the reverse of
			// the update in set.
			odbcAccess.SetField(1, itemId);
			odbcAccess.SetField(2, id);
			int lvResult = odbcAccess.InsertUpdate();
			log.debug("Agent[%s]:  addCluseter add cluster result [%d] ", pUsername, lvResult);
			return lvResult;
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  addCluseter - EXCEPTION select", pUsername);
		} finally {
			odbcAccess.Disconnect();
		}
		// Reached only after an exception in the insert.
		return -1;
	}

}
