/*
 * A single shared instance offers an idle polling loop and a loader for container data. run sleeps
 * in one-minute steps until stopThread clears the alive flag. loadProfilesData loads the MySQL
 * driver, takes a read connection and selects every enabled row from telligentcontainers. It then
 * groups each row's TelligentContainers JSON into an array keyed by tenant id. Every early return
 * on failure happens before or after the map is filled, and the connection is released in a
 * finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TelligentDynamicProfiles 
{
    /**
     * Volatile so that a stopThread call from another thread is seen by the loop in run.
     */
    private volatile boolean alive= true;
    private static TelligentDynamicProfiles cInstance = null;

    /**
     * Synchronized so that concurrent first calls still create exactly one instance.
     */
    public synchronized static TelligentDynamicProfiles  getInstance() 
    {
        if (cInstance == null) 
            cInstance = new TelligentDynamicProfiles();    
        return (cInstance);
    }
    // This is  a Singleton class
    TelligentDynamicProfiles() {
    }

    public void stopThread()
    {
            this.alive = false;
    }

    
    /**
     * The loop only sleeps, so stopping can take up to a minute to be noticed; an interrupt is
     * swallowed and the loop continues.
     */
    public void run() 
    {
        LoggerI log = Log5jImp.getInstance();      
                log.debug("TelligentDynamicProfiles Started..."); //To see the Class is Instantiates 
                while (alive == true)
                {
                        try 
                        {
                                Thread.sleep(60000);
                        }
                        catch (Exception e)
                        {//sleep 
                        }
                }
                log.debug("TelligentDynamicProfiles Ended...");  //To see when the Class finish    
    }
    
    public void loadProfilesData()
    {
        LoggerI log = Log5jImp.getInstance();   
        log.debug("TelligentDynamicProfiles: loadProfilesData");
        try
        {
            // If the driver class is missing, the error is logged and the method returns before
            // any connection is requested.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            log.exception(e, "TelligentDynamicProfiles: loadProfilesData - EXCEPTION drive name");
            return;
        }
        // Asks for a read connection with tenant id -1; a null result returns silently without
        // logging.
        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L , TenantAccessManager.READ_CONNECTION);
        if (odbcAccess == null)
        {
            return;
        }
        // create the Map<tenantId, JSONArray of containers [ {"profileId", "containerUniqueId", "containerId", "name"}] >
        Map<Long, JSONArray> mapOfAllData = new HashMap<Long, JSONArray>();
        try
        {
            String lvQuery = "SELECT tenantId,profileId,containerId,containerName,uniqueContainerId FROM telligentcontainers WHERE enabled = 1";
            odbcAccess.CreatePrepareStatement(lvQuery) ;
            ResultSet r = odbcAccess.Select();
            while (r.next()) 
            {
                /*
                 * This data is per tenant
                 */
                TelligentContainers telligentContainer = new TelligentContainers(
                        r.getLong("profileId"),
                        r.getString("containerId"),
                        r.getString("containerName"),
                        r.getString("uniqueContainerId"));
                // JDBC getLong returns 0 for an SQL NULL, so rows without a tenant id are grouped
                // under tenant 0.
                Long tenantId = r.getLong("tenantId");
                // The first row for a tenant creates its array and later rows append to it, so
                // each array keeps result-set order.
                JSONArray tenantDataJSON = mapOfAllData.get(tenantId);
                if (tenantDataJSON == null)
                {
                    // new tenant
                    tenantDataJSON = new JSONArray();
                    mapOfAllData.put(tenantId, tenantDataJSON);
                }
                tenantDataJSON.put(telligentContainer.toJSON());
            }// end while
        }// end try for select
        catch (Exception e)
        {    
            // Any error while reading ends the load and discards the rows gathered so far.
            log.exception(e, "Agent[%s]:  TelligentDynamicProfiles::loadProfilesData - EXCEPTION select"); 
            return;
        }
        finally
        {    
                // Runs on both the success and the exception path, and only after a non-null
                // connection was obtained.
                odbcAccess.Disconnect();             
        }  
    }
}
