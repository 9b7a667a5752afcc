/*
 * Loads server startup settings from a properties file into one shared instance, then uses the
 * configured serverId to read this server's listen address and the addresses of other servers from
 * the database. getInstance(pathName) must run first: it builds the instance once, and later calls
 * ignore their path, while getInstance() only returns what was built, or null before that. The
 * constructor fills the database credentials, serverId, location and optional paths, and
 * getServerInformation then adds listenHost, listenPort and workersPoolSize. Each database method
 * borrows a read connection for tenant -1 and disconnects it in a finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class StartupProperties
{
	private String	primary_connection;
	private String	primary_user;
	private String	primary_password;

	private String	secondary_connection;
	private String	secondary_user;
	private String	secondary_password;
	
	/**
	 * Not read from the file, so it stays 0 unless setDatabase_poolsize is called.
	 */
	private int	database_poolsize;

	/**
	 * Parsed from the required serverId property; it is the row id looked up in system_resources
	 * and the id left out of the peer list.
	 */
	private int		serverId;

	private String location;
	
	/**
	 * Read from the messagebus.path key; null when absent, which the constructor logs as [bin].
	 */
	private String 	messageBusPath;

	private String ftp_path;
	
	/**
	 * These three fields are filled only by getServerInformation or the setters, and stay null or
	 * 0 until then.
	 */
	private String 	listenHost;
	private int		listenPort;
	private int		workersPoolSize;
	
	private String five9_primary_connection;
	private String five9_primary_user;
	private String five9_primary_password;

	private String five9_secondary_connection;
	private String five9_secondary_user;
	private String five9_secondary_password;
	
	private String solrp_URL=null;

	/**
	 * Shared instance, set by the first getInstance(pathName) call.
	 */
	private static StartupProperties cInstance = null;

	/**
	 * Returns the shared instance without creating it, so the result is null until
	 * getInstance(pathName) has run.
	 */
	public static StartupProperties getInstance()
	{
		return cInstance;
	}

	/**
	 * Creates the instance from pathName on the first call only; later calls return the same
	 * object even when they pass a different path.
	 */
	public static StartupProperties getInstance(String pathName)
	{
		if (cInstance == null)
		{
			cInstance = new StartupProperties(pathName);
		}
		return cInstance;
	}
	
	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	/**
	 * Reads every setting from the file at pathName. If the file cannot be opened or read, the
	 * IOException is logged and the fields keep their defaults (null strings, 0 ints), yet the
	 * object is still built and stored by getInstance. A missing or non-numeric serverId makes
	 * Integer.parseInt throw NumberFormatException, which this constructor does not catch, so it
	 * reaches the caller.
	 */
	public StartupProperties(String pathName)
	{
		//
		// Get an instance of the logger
		//
		LoggerI log = Log5jImp.getInstance();

		try
		{
			log.debug("StartupProperties:: Loading file [%s]", pathName);

			//
			// Open the configuration file
			//
			Properties properties = new Properties();
			properties.load(new FileInputStream(pathName));

			//
			// Get database connection details
			//
			
			primary_connection = properties.getProperty("primary_connection");
			primary_user = properties.getProperty("primary_user");
			primary_password = properties.getProperty("primary_password");
			secondary_connection = properties.getProperty("secondary_connection");
			secondary_user = properties.getProperty("secondary_user");
			secondary_password = properties.getProperty("secondary_password");
			
			serverId = Integer.parseInt( properties.getProperty("serverId"));
			location = properties.getProperty("location");	
	
			// getProperty returns null for an absent key, so each optional field stays null and
			// the checks below report it as not set.
			messageBusPath = null;
			try
			{
				messageBusPath = properties.getProperty("messagebus.path");
			}
			catch (Exception e)
			{
				
			}
			
			ftp_path = null;
			try
			{
				ftp_path = properties.getProperty("ftp_path");
			}
			catch (Exception e)
			{
				
			}
			
			solrp_URL = null;
			try
			{
				solrp_URL = properties.getProperty("solrp_URL");
			}
			catch (Exception e)
			{			
			}			
			
			// The second set of connection fields is optional as a group and stays null when its
			// keys are absent.
			five9_primary_connection = null;
			five9_primary_user = null;
			five9_primary_password = null;
			five9_secondary_connection = null;
			five9_secondary_user = null;
			five9_secondary_password = null;
			
			
			try
			{
				five9_primary_connection = properties.getProperty("five9_primary_connection");
				five9_primary_user = properties.getProperty("five9_primary_user");
				five9_primary_password = properties.getProperty("five9_primary_password");
				five9_secondary_connection = properties.getProperty("five9_secondary_connection");
				five9_secondary_user = properties.getProperty("five9_secondary_user");
				five9_secondary_password = properties.getProperty("five9_secondary_password");
							
			}
			catch (Exception e)
			{
				
			}
			
			
			log.debug("StartupProperties:: serverId  [%s]", serverId);
			log.debug("StartupProperties:: location  [%s]", location);
			// A missing ftp_path or solrp_URL is logged at error level, while a missing message
			// bus path is only noted at debug level.
			if(ftp_path == null)
				log.error("StartupProperties:: ftp_path NOT SET");
			else 
				log.debug("StartupProperties:: ftp_path [%s]", ftp_path);
			
			if(solrp_URL == null)
				log.error("StartupProperties:: solrp_URL NOT SET");
			else 
				log.debug("StartupProperties:: solrp_URL [%s]", solrp_URL);
			
			if(messageBusPath == null)
				log.debug("StartupProperties:: message bus [bin]");
			else 
				log.debug("StartupProperties:: message bus [%s]", messageBusPath);
			
			
			log.debug("StartupProperties:: primary_connection   [%s]", primary_connection);
			log.debug("StartupProperties:: primary_user \t    [%s]", primary_user);
			log.debug("StartupProperties:: secondary_connection [%s]", secondary_connection);
			log.debug("StartupProperties:: secondary_user \t    [%s]", secondary_user);
			// Always logs 0 here, because no setter can have run while the object is still being
			// built.
			log.debug("StartupProperties:: database_poolsize \t[%d]", database_poolsize);
			log.debug("StartupProperties:: five9_primary_connection \t[%s]", five9_primary_connection);
			log.debug("StartupProperties:: five9_primary_user \t[%s]", five9_primary_user);
			log.debug("StartupProperties:: five9_secondary_connection \t[%s]", five9_secondary_connection);
			log.debug("StartupProperties:: five9_secondary_user \t[%s]", five9_secondary_user);

		}
		catch (IOException e)
		{
			log.exception(e, "EXCEPTION: StartupProperties ");
		}
	}

	public String getFtp_path()
	{
		return ftp_path;
	}

	/**
	 * Looks up this server's host and port by serverId in system_resources and stores them in
	 * listenHost and listenPort. Call it after the instance is built, since serverId comes from
	 * the file. If no connection is available or no row matches, it logs and returns with the
	 * listen fields unchanged. An SQLException is logged, not thrown.
	 */
	public void getServerInformation()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Load Server Information id[%d] ",serverId);
		
		ODBCAccess	odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) 
		{
			log.debug("Load Server Information: ERROR No Connection Available id[%d] ",serverId);
			return;
		}
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT host,port FROM system_resources WHERE id = ?");
			odbcAccess.SetField(1, serverId);

			ResultSet r =  odbcAccess.Select();
			if(r.next())
			{
				listenHost = r.getString("host");
				listenPort = r.getInt("port");
				// The pool size is fixed at 200 and is set only when the server row is found.
				workersPoolSize = 200;
				
				log.debug("");
				log.debug("StartupProperties:: listenHost \t\t\t[%s]", listenHost);
				log.debug("StartupProperties:: listenPort \t\t\t[%d]", listenPort);
				log.debug("StartupProperties:: workersPoolSize\t \t[%d]", workersPoolSize);
				log.debug("");

			}
			else log.debug("Load Server Information: ERROR No Server with  id[%d] found",serverId);
		}
		catch (SQLException e)
		{
			log.exception(e, "EXCEPTION: getServerInformation");
		}
		finally
		{
			// Runs after a match, after no match and after an SQLException, so the connection is
			// returned on every path past the null check.
			odbcAccess.Disconnect();
		}
	}
	
	// All servers of resource type 2 except this one
		public List<ServerDetails> getAllServerInformation()
		{
			// Returns null when no connection is available or reading rows throws SQLException,
			// and an empty list when no row qualifies. A row with id 0, a null or empty host, or
			// port 0 is skipped, so a row (5, "", 8080) is dropped. An exception while reading one
			// row is logged and only that row is skipped; the loop goes on.
			LoggerI log = Log5jImp.getInstance();
			
			List<ServerDetails> listOfServers = new LinkedList<ServerDetails>();
			
			ODBCAccess	odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
			if (odbcAccess == null) return null;
			
			odbcAccess.CreatePrepareStatement("SELECT id,host,port FROM system_resources WHERE id != ? AND resource_type = 2");
			// The field serverId is bound here to leave this server out; inside the loop a local
			// of the same name holds each row's id.
			odbcAccess.SetField(1, serverId);
			ResultSet r =  odbcAccess.Select();
			try
			{
				while(r.next())
				{
					try {
						int serverId = r.getInt("id");
						String serverHost = r.getString("host");
						int serverPort = r.getInt("port");
						
						if(serverId != 0 && serverHost != null && !serverHost.isEmpty() && serverPort != 0)
						{
							ServerDetails serverDetails = new ServerDetails(serverId, -1L, serverHost, serverPort);
							listOfServers.add(serverDetails);
						}
					
					}
					catch (Exception e) 
					{
						log.exception(e, "Exception parsing servers");
					}
				}
				
				return listOfServers;
			}
			catch (SQLException e)
			{
				log.exception(e, "EXCEPTION: getServerInformation");
				return null;
			}
			finally
			{
				odbcAccess.Disconnect();
			}
			
		}

/**
 * Lists the servers with master = 1 together with their tenants. Because of the left join, a
 * server appears once per tenant: server 3 with tenants 10 and 11 yields two entries. A server
 * with no tenant yields one entry whose tenantId is 0, since JDBC getLong returns 0 for SQL NULL.
 * Returns null when no connection is available or an SQLException occurs, and no row is filtered
 * out.
 */
public List<ServerDetails> getMasterACDConnections()
{
	LoggerI log = Log5jImp.getInstance();
	List<ServerDetails> listOfServers = new LinkedList<ServerDetails>();
	
	ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L,TenantAccessManager.READ_CONNECTION);
	if (odbcAccess == null) return null;
	
	odbcAccess.CreatePrepareStatement("SELECT acdservers.id,listenHost,listenPort,tenants.id as tenantId FROM acdservers left join tenants ON acdservers.id = tenants.acdserverId WHERE master = 1  "); 
	ResultSet r =  odbcAccess.Select();
	try
	{
		while(r.next())
		{
			ServerDetails serverDetails = new ServerDetails(r.getInt("id"), r.getLong("tenantId"), r.getString("listenHost"), r.getInt("listenPort"));
			listOfServers.add(serverDetails);
		}
		
		return listOfServers;
	}
	catch (SQLException e)
	{
		log.exception(e, "EXCEPTION: getMasterACDConnections");
		return null;
	}
	finally
	{
		odbcAccess.Disconnect();
	}
	
}



	public int getDatabase_poolsize() {
		return database_poolsize;
	}

	public void setDatabase_poolsize(int database_poolsize) {
		this.database_poolsize = database_poolsize;
	}

	public String getListenHost() {
		return listenHost;
	}

	public void setListenHost(String listenHost) {
		this.listenHost = listenHost;
	}

	public int getListenPort() {
		return listenPort;
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public int getWorkersPoolSize() {
		return workersPoolSize;
	}

	public void setWorkersPoolSize(int workersPoolSize) {
		this.workersPoolSize = workersPoolSize;
	}

	public final String getPrimary_connection() {
		return primary_connection;
	}

	public final void setPrimary_connection(String primary_connection) {
		this.primary_connection = primary_connection;
	}

	public final String getPrimary_user() {
		return primary_user;
	}

	public final void setPrimary_user(String primary_user) {
		this.primary_user = primary_user;
	}

	public final String getPrimary_password() {
		return primary_password;
	}

	public final void setPrimary_password(String primary_password) {
		this.primary_password = primary_password;
	}

	public final String getSecondary_connection() {
		return secondary_connection;
	}

	public final void setSecondary_connection(String secondary_connection) {
		this.secondary_connection = secondary_connection;
	}

	public final String getSecondary_user() {
		return secondary_user;
	}

	public final void setSecondary_user(String secondary_user) {
		this.secondary_user = secondary_user;
	}

	public final String getSecondary_password() {
		return secondary_password;
	}

	public final void setSecondary_password(String secondary_password) {
		this.secondary_password = secondary_password;
	}

	public String getLocation()
	{
		return location;
	}
	
	public String getFive9_primary_connection()
	{
		return five9_primary_connection;
	}

	public void setFive9_primary_connection(String five9_primary_connection)
	{
		this.five9_primary_connection = five9_primary_connection;
	}

	public String getFive9_primary_user()
	{
		return five9_primary_user;
	}

	public void setFive9_primary_user(String five9_primary_user)
	{
		this.five9_primary_user = five9_primary_user;
	}

	public String getFive9_primary_password()
	{
		return five9_primary_password;
	}

	public void setFive9_primary_password(String five9_primary_password)
	{
		this.five9_primary_password = five9_primary_password;
	}

	public String getFive9_secondary_connection()
	{
		return five9_secondary_connection;
	}

	public void setFive9_secondary_connection(
			String five9_secondary_connection)
	{
		this.five9_secondary_connection = five9_secondary_connection;
	}

	public String getFive9_secondary_user()
	{
		return five9_secondary_user;
	}

	public void setFive9_secondary_user(String five9_secondary_user)
	{
		this.five9_secondary_user = five9_secondary_user;
	}

	public String getFive9_secondary_password()
	{
		return five9_secondary_password;
	}

	public void setFive9_secondary_password(String five9_secondary_password)
	{
		this.five9_secondary_password = five9_secondary_password;
	}

	public String getMessageBusPath()
	{
		return messageBusPath;
	}

	public String getSolrp_URL() {
		return solrp_URL;
	}

}
