/*
 * Fetches an agent's undeleted wallboard messages as a JSON array. It registers the MySQL driver,
 * takes a read connection for the agent's tenant, runs one prepared query and turns each row into
 * a WallboardMessage JSON object. Every failure path returns an array instead of throwing: empty
 * if setup fails, or partly filled if reading fails.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

import org.json.JSONArray;

public class Wallboard {

	public static JSONArray getAgentMessages(Agent pAgent) {
		LoggerI log = Log5jImp.getInstance ();
		log.debug ("Agent[%s]:  getAgentMessages", pAgent.getEmail ());
    	
    	JSONArray lvJsonArray = new JSONArray ();
		
    	try {
            // If the driver class cannot be loaded, the method returns the empty array before any
            // connection is requested.
            Class.forName("com.mysql.jdbc.Driver");
    	}
    	catch (ClassNotFoundException e) {
    		log.exception (e, "Agent[%s]:  getAgentMessages - EXCEPTION drive name", pAgent.getEmail ());
    		return lvJsonArray;
    	} 
		
    	
    	ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(pAgent.getTenantId(), TenantAccessManager.READ_CONNECTION);
        
    	// No connection was obtained, so there is nothing to disconnect and the empty array is
    	// returned.
    	if (odbcAccess == null) {
    		return lvJsonArray;
    	}
        
        try {
        	// deletionTime = 0 selects only messages that have not been deleted.
        	String lvQuery = "SELECT id,msg,creationTime FROM usersMessages WHERE tenantId = ?  AND userId = ? AND deletionTime = 0";
        	
    		log.debug ("Agent[%s]:  getAgentMessages query [%s] ", pAgent.getEmail (), lvQuery);
    		
        	odbcAccess.CreatePrepareStatement(lvQuery);
        	
            odbcAccess.SetField (1, pAgent.getTenantId ());
            // The userId column is matched against the agent's email, not a numeric id.
            odbcAccess.SetField (2, pAgent.getEmail ());
            
            ResultSet r = odbcAccess.Select();
            
            while (r.next()) {
            	
            	WallboardMessage lvMessage = new WallboardMessage ();
            	lvMessage.setId (r.getString ("id"));
            	lvMessage.setMsg (r.getString ("msg"));
            	lvMessage.setCreationTime (r.getLong ("creationTime"));
            	
            	lvJsonArray.put ( lvMessage.toJSON ());
            }
            log.debug ("Agent[%s]:  getAgentMessages got issues ", pAgent.getEmail ());
        }
        catch (Exception e) {
        	log.exception (e, "Agent[%s]:  getAgentMessages - EXCEPTION select", pAgent.getEmail ());
        }
        finally {
        	// Runs on both success and failure, so the connection is released even when the select
        	// throws.
        	odbcAccess.Disconnect();
        }
        
        return lvJsonArray;
	}
}
