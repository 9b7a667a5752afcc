/*
 * Holds one tenant's database location and a pooled data source built from it. It uses that pool
 * for two MySQL operations: checking an agent's launch token, and writing one summary row for a
 * finished conversation. The constructor builds the pool at once, so both operations can be called
 * right after construction. Each operation opens its own ODBCAccess on the shared data source and
 * disconnects it in a finally block. Before the insert, a media code is translated into the MEDIA_
 * constants, and a social source name is turned into a numeric id by getSourceId.
 */
package org.renbelio.im;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;

public class Five9TenantData {
    /**
     * Target media codes written to the media_type_fk column of the summary row, chosen from the
     * caller's media code in saveItemDataSummaryInFive9.
     */
    private static int MEDIA_UNKNOWN = 0;
    private static int MEDIA_VOICE = 1;
    private static int MEDIA_WEB = 2;
    private static int MEDIA_EMAIL = 3;
    private static int MEDIA_CHAT = 4;
    private static int MEDIA_SOCIAL = 5;
    private static int MEDIA_INTERNAL_CHAT = 6;
    public static int SENTIMENT_POSITIVE = 1;
    public static int SENTIMENT_NEUTRAL = 2;
    public static int SENTIMENT_NEGATIVE = 3;
    /**
     * Connection coordinates set once in the constructor. accountId also names the summary table,
     * e.g. accountId 42 gives account_42_multi_channel_data.
     */
    private Long domainId;
    private Long accountId;
    private String dbName;
    private String dbHostName;
    private int dbPort;
    /**
     * Pool shared by every call on this instance. It is set in createDataSourcePool, and both
     * operations return false if it is still null.
     */
    ODBCDataSource odbcDataSource;
    /**
     * Stores the coordinates and builds the pool straight away, so no separate setup call is
     * needed before authorizeAgent or saveItemDataSummaryInFive9.
     */
    public Five9TenantData(Long domainId, Long accountId,String dbHostName,String dbName, int dbPort)
    {
        this.domainId = domainId;
        this.accountId = accountId;
        this.dbHostName = dbHostName;
        this.dbName = dbName;
        this.dbPort = dbPort;
        this.odbcDataSource = null;
       
        createDataSourcePool();
        
    }
    
    

    // Create DataSource Pool to connect to Database
    private void createDataSourcePool()
    {
        this.odbcDataSource = new ODBCDataSource();
        
        //create the driver Connection name
        
        String lvConnection  = "jdbc:mysql://" + this.dbHostName + ":" + this.dbPort + "/" + dbName;
        // The user and password come from StartupProperties rather than from the constructor
        // arguments. The numeric arguments are pool settings whose meaning is defined by
        // DatabaseAccess.
        DatabaseAccess lvDatabaseAccess = new DatabaseAccess(1 ,lvConnection,
                StartupProperties.getInstance().getFive9_primary_user(),
                StartupProperties.getInstance().getFive9_primary_password(),10,5,5,30000,5,180000);
        
        // Registers the access description with the data source. authorizeAgent and the insert
        // both connect through this object.
        odbcDataSource.createDataSource(lvDatabaseAccess, 1);
    }
    
    /**
     * Returns true only when exactly one user_launch row of type 2 has the token as id, the
     * session software name, and a user_cust row named by the username. A missing driver, a
     * missing data source, a failed connection or any exception gives false. sessionType 2 maps to
     * domainSupervisor, 3 to webserviceAgentBridge, and every other value to agent.
     */
    boolean authorizeAgent(String username, String token, int sessionType)
    {
        LoggerI log = Log5jImp.getInstance();
        log.debug("Five9DataManager::authorizeAgent dbname[%s] username[%s] token[%s]", dbName,username,token);
        try
        {
            // Loading the driver class registers it with JDBC. If the class is absent, the method
            // fails before touching the pool.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            log.exception(e, "Five9DataManager::authorizeAgent - EXCEPTION drive name");
            return false;
        }
         
        if (this.odbcDataSource == null)
        {
            log.debug("Five9DataManager::authorizeAgent dbname[%s] No Datasource found", dbName);
            return false;
        }
              
        ODBCAccess odbcAccess = new ODBCAccess();
        
      
        // A failed connection returns false here without a log entry.
        if (!odbcAccess.ConnectToDataSource(this.odbcDataSource))
            return false;
        
         
        try
        {
        	String lvSessionType = "agent";
        	if (sessionType == 2)
        		lvSessionType = "domainSupervisor";
        	if (sessionType == 3)
        		lvSessionType = "webserviceAgentBridge";
        	
           
            // Placeholders are bound by position: 1 is the software name, 2 the token and 3 the
            // username. The SetField calls must follow that order.
            String lvQuery = "SELECT COUNT(1) as count FROM user_launch ul "
            				+ "JOIN user_cust u ON ul.user_fk = u.id "
            				+ "WHERE ul.type = 2 AND ul.software_name = ? AND ul.id = ? AND u.name = ? ";
                        
            log.debug("Five9DataManager::authorizeAgent query [%s]  sessionType [%s] ",lvQuery,lvSessionType);
            
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, lvSessionType);
            odbcAccess.SetField(2, token);
            odbcAccess.SetField(3, username);
	       
            ResultSet r;
            r = odbcAccess.Select();
            int lvCount = 0;
                        
	        
	        // COUNT(1) yields one row, so the loop keeps its value; with no row, lvCount stays 0.
	        // A count of 2 is refused just like 0.
	        while (r.next())
	        {
	          lvCount = r.getInt("count");        
	        }
	        
	        if (lvCount != 1)
	        	return false;
         
        }
        catch (Exception e)
        {
            log.exception(e, "five9DataManager::authorizeAgent EXCEPTION select");
            return false;
        }
        finally
        {
        	// Runs on success, on the false return inside the try and after an exception, so
        	// Disconnect is called on every path that connected.
        	odbcAccess.Disconnect();
        }
 
        
        return true;
    }
    
    // Save the conversation data summary in the CUSTDB tables
    boolean saveItemDataSummaryInFive9(Long five9accountId, Long tenantId, Long userId, Long skillId, Long campaignId, String parentId, String itemId,
            Long startTime, Long endTime, int mediaType, Long dispositionId, Long handleTime,
            Long progressTime, Long resolutionTime, Long queueTime, Long fcrTime,String authorId,int sentiment, String source)
    {
    	// Writes one row into this instance's account_<accountId>_multi_channel_data table. It
    	// returns true only when InsertUpdate reports at least one affected row. tenantId appears
    	// only in the log entry for a missing data source, and a null tenantId there throws
    	// NullPointerException.
    	LoggerI log = Log5jImp.getInstance();      
         
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException e)
        {
            log.exception(e, "Five9DataManager::sameItemDataSummaryInFive9 - EXCEPTION drive name");
            return false;
        }
       
        if (this.odbcDataSource == null)
        {
            log.debug("Five9DataManager::sameItemDataSummaryInFive9 tenantId[%s] No Datasource found", tenantId.toString());
            return false;
        }
       
        ODBCAccess odbcAccess = new ODBCAccess();
        
        if (!odbcAccess.ConnectToDataSource(this.odbcDataSource))
            {
            	log.error("Five9DataManager::sameItemDataSummaryInFive9 ERROR Connecting to Five9 CUSTDB");
                return false;
            }
        
        try
        {
        	// Map the renbelio media to five9 media
        	int  lvMediaType = MEDIA_UNKNOWN;
        	// Every code below 1000 counts as social. The exact codes 1000, 1010 and 2000 map to
        	// chat, internal chat and email. Any other code at or above 1000 stays MEDIA_UNKNOWN,
        	// e.g. 1005 gives UNKNOWN and 500 gives SOCIAL.
        	if (mediaType < 1000)
        		lvMediaType = MEDIA_SOCIAL;
        	
        	if (mediaType == 1000)
        		lvMediaType = MEDIA_CHAT;
        	if (mediaType == 1010)
        		lvMediaType = MEDIA_INTERNAL_CHAT;
        	
        	if (mediaType == 2000)
        		lvMediaType = MEDIA_EMAIL;

        	
        	// table name is "account_" accountId + "_multi_channel_data"
        	String lvTableName = "account_" + this.accountId + "_multi_channel_data";
         
            // The table name is concatenated into the SQL because JDBC placeholders can only carry
            // values, not identifiers. All 18 values go through placeholders.
            String lvQuery = "INSERT INTO  " + lvTableName + 
            		" ( user_fk,user_group_fk,campaign_fk, parent_session_guid, session_guid, session_start_time, "
                    + "session_end_time, media_type_fk,disposition_fk,work_item_status_fk,handle_time,progress_time,"
                    + "resolution_time,queue_time,fcr_time,interaction_type_fk,outreach_ind_fk,customer_id)" ;
                    
            String lvValues = " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
            
            
            // Every summary row is written with work item status 1.
            Long work_item_status_id = 1L;
                                   
            int interaction_type_id =  mediaType;
            // The interaction type follows the Five9 media mapped above: social resolves through
            // the source name, chat is 34, email 33, and all other media write -1.
            if (lvMediaType == MEDIA_SOCIAL)
            	interaction_type_id = getSourceId(source);
            
            else if (lvMediaType == MEDIA_CHAT)
            	interaction_type_id = 34; 			
            else if (lvMediaType == MEDIA_EMAIL)
            	interaction_type_id = 33; 			
            else interaction_type_id = -1;
            
                        
            // The sentiment code is passed into outreach_ind_fk unchanged, e.g. SENTIMENT_NEGATIVE
            // writes 3.
            int out_reach_ind_id =  sentiment;
             
            // SetField positions follow the column list. Position 8 receives the mapped
            // lvMediaType rather than the raw mediaType, and position 18 (customer_id) receives
            // authorId.
            odbcAccess.CreatePrepareStatement(lvQuery + lvValues);
            odbcAccess.SetField(1,userId);
            odbcAccess.SetField(2,skillId);
            odbcAccess.SetField(3,campaignId);
            odbcAccess.SetField(4,parentId);
            odbcAccess.SetField(5,itemId);
            odbcAccess.SetField(6,startTime);
            odbcAccess.SetField(7,endTime);
            odbcAccess.SetField(8,lvMediaType);
            odbcAccess.SetField(9,dispositionId);
            odbcAccess.SetField(10,work_item_status_id);
            odbcAccess.SetField(11,handleTime);
            odbcAccess.SetField(12,progressTime);
            odbcAccess.SetField(13,resolutionTime);
            odbcAccess.SetField(14,queueTime);
            odbcAccess.SetField(15,fcrTime);
            odbcAccess.SetField(16,interaction_type_id);
            odbcAccess.SetField(17,out_reach_ind_id);
            odbcAccess.SetField(18,authorId);
            
            // InsertUpdate returns a row count, and zero is treated as failure and logged as an
            // error.
            int lvFieldInserted = odbcAccess.InsertUpdate();
           
            if (lvFieldInserted > 0)
            {
                log.debug("Five9DataManager::sameItemDataSummaryInFive9 SUCCESS INSERTING to Five9 CUSTDB");
                return true;
            }
            else
            {
                log.error("Five9DataManager::sameItemDataSummaryInFive9 ERROR INSERTING to Five9 CUSTDB");
                return false;
            }
            
            
        }
        catch (Exception e)
        {
        	log.exception(e, "five9DataManager::sameItemDataSummaryInFive9 EXCEPTION insert");
            return false;
        }
        finally
        {
            // Runs after both returns above and after an exception, so the access opened before
            // the try is always disconnected.
            odbcAccess.Disconnect();
        }
    
    }
    
      
    
    /**
     * Maps a social source name to an id by case-insensitive comparison. Null, any unmatched name
     * and any name containing facebook give 7. Order matters: the whole-string match for Facebook
     * PM (47) comes before the contains check, so facebook pm gives 47 while Facebook Page gives
     * 7. The other names must match the whole string, so Twitter Direct Message falls through to
     * 7.
     */
    public static int getSourceId(String source)
    {
    	if (source == null)
    		return 7;
    	
    	if (source.equalsIgnoreCase("facebook"))
    		return 7;
    	
    	if (source.equalsIgnoreCase("Facebook PM"))
    		return 47;
    	
    	if (source.toLowerCase().contains("facebook"))
    		return 7;
    	
    	if (source.equalsIgnoreCase("twitter"))
    		return 24;
    	
    	if (source.equalsIgnoreCase("twitter direct"))
    		return 31;
    	
    	if (source.equalsIgnoreCase("googleplus"))
    		return 10;
    	
    	if (source.equalsIgnoreCase("google"))
    		return 11;
    	
    	if (source.equalsIgnoreCase("linkedin"))
    		return 13;
    	
    	if (source.equalsIgnoreCase("bebo"))
    		return 1;
    	
    	if (source.equalsIgnoreCase("blogger"))
    		return 2;
    	
    	if (source.equalsIgnoreCase("delicious"))
    		return 3;
    	
    	if (source.equalsIgnoreCase("devianart"))
    		return 4;
    	
    	if (source.equalsIgnoreCase("digg"))
    		return 5;
    	
    	if (source.equalsIgnoreCase("Social_email"))
    		return 6;
    	
    	    	
    	if (source.equalsIgnoreCase("flickr"))
    		return 8;
    	
    	if (source.equalsIgnoreCase("friendfee"))
    		return 9;
    	
    	
    	if (source.equalsIgnoreCase("last.fm"))
    		return 12;
    	
    	if (source.equalsIgnoreCase("myspace"))
    		return 14;
    	
    	if (source.equalsIgnoreCase("newsvine"))
    		return 15;
    	
    	if (source.equalsIgnoreCase("ning"))
    		return 16;
    	
    	if (source.equalsIgnoreCase("Telligent Blog"))
    		return 43;
    	
    	if (source.equalsIgnoreCase("Telligent Forum"))
    		return 44;
    	
    	if (source.equalsIgnoreCase("Telligent Wiki"))
    		return 45;
    	
    	if (source.equalsIgnoreCase("Telligent Status"))
    		return 46;
    	
    

    	return 7;
    }
}
