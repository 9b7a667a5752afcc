/*
 * Looks up where each tenant's Five9 data lives and uses it to authorize agents and to push
 * per-item summaries. The shared instance holds a main data source built from the primary and
 * secondary connections in StartupProperties. It also holds a concurrent cache from tenant id to
 * Five9TenantData. getFive9TenantData serves from the cache and, on a miss, runs
 * loadFive9TenantDatasourceInformation, which queries the main database by tenant name.
 * authorizeAgent and five9ItemSummaryDump both get their tenant entry this way, while
 * five9ItemSummaryDump reads the item itself from the tenant's own database.
 */
package org.renbelio.im;

import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.data.SLADuration;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class Five9DataManager {

	/**
	 * Filled only by loadFive9TenantDatasourceInformation and read by getFive9TenantData; a
	 * concurrent map, so parallel callers can read and write it without extra locking.
	 */
	private Map<Long,  Five9TenantData> mMapOfConnection;
	private static Five9DataManager cInstance = null;
	private ODBCDataSource mFive9MainDBDataSource = null;
	
	/**
	 * Creates the shared instance lazily; synchronized so two first callers cannot each build one
	 * with its own data sources. The constructor is public too, so other instances with separate
	 * caches can still be created.
	 */
	public static synchronized Five9DataManager getInstance() 
	{
		if (cInstance == null) {
			cInstance = new Five9DataManager();
		}
		return cInstance;
	}



	public  Five9DataManager() {

		mMapOfConnection = new ConcurrentHashMap<Long, Five9TenantData>();

		// One data source holds both connection settings: the primary is registered under id 1 and
		// the secondary under id 2.
		mFive9MainDBDataSource = new ODBCDataSource();
		DatabaseAccess lvDatabaseAccess1 = new DatabaseAccess(1, StartupProperties.getInstance().getFive9_primary_connection(), 
				StartupProperties.getInstance().getFive9_primary_user(),
				StartupProperties.getInstance().getFive9_primary_password(),
				10,
				5,
				5,
				30000,
				5,
				180000);

		DatabaseAccess lvDatabaseAccess2 = new DatabaseAccess(2, StartupProperties.getInstance().getFive9_secondary_connection(), 
				StartupProperties.getInstance().getFive9_secondary_user(), 
				StartupProperties.getInstance().getFive9_secondary_password(),
				50,
				5,
				5,
				30000,
				5,
				180000);

		mFive9MainDBDataSource.createDataSource(lvDatabaseAccess1, 1);
		mFive9MainDBDataSource.createDataSource(lvDatabaseAccess2, 2);

	}






	/**
	 * Matches tenantName against domain.name in the main database and caches the first matching
	 * row under tenantId. Every failure path (driver missing, no data source, connection refused,
	 * query error, no row) returns without changing the cache, and getFive9TenantData treats that
	 * as a miss.
	 */
	private  void loadFive9TenantDatasourceInformation(Long tenantId, String tenantName)
	{

		LoggerI log = Log5jImp.getInstance();
		log.debug("Five9DataManager::loadFive9TenantDatasourceInformation tenantId[%s] tenantName[%s]",tenantId.toString(),tenantName);
		try
		{
			// Loads the MySQL JDBC driver class so it is registered before the connection is
			// opened.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e,"Five9DataManager::loadFive9TenantDatasourceInformation - EXCEPTION drive name");
			return;
		}

		if (mFive9MainDBDataSource == null) {
			log.debug("Five9DataManager::loadFive9TenantDatasourceInformation tenantId[%s] No Datasource found",tenantId.toString());
			return; 
		}

		ODBCAccess odbcAccess = new ODBCAccess();
		if (!odbcAccess.ConnectToDataSource(mFive9MainDBDataSource)) {
			return;
		}

		try {

			// Only extents whose flags have at least one of bits 41 to 43 set qualify. Because of
			// the left joins, a tenant with no data source still matches, and its host reads as
			// null and its port as 0.
			String lvQuery = " SELECT   db_server.host as db_server_host,   db_server.port as db_server_port,    p.db_name,    p.id as partition_fk,     p.account_fk,   domain.id as domain_fk,    domain.name as domain_name,   contact.email    FROM tenant p    inner join account on p.account_fk=account.id     inner join extents on extents.account_fk=account.id     inner join partition_domains on partition_domains.partition_fk=p.id    inner join domain on partition_domains.domain_fk=domain.id    left join contact on contact.id=account.contact_fk    left join domain_host on domain.domain_host_fk=domain_host.id    left join data_source on data_source.name=p.ds_name    left join db_server on data_source.primary_db_server_fk=db_server.id    WHERE extents.flags & ( 7 << 41) > 0 AND  domain.name = ? ";


			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1,tenantName);
			ResultSet r =  odbcAccess.Select();
			if (r.next()) {
				Five9TenantData lvFive9TenantData = new Five9TenantData(
						r.getLong("domain_fk"),
						r.getLong("account_fk"),
						r.getString("db_server_host"),
						r.getString("db_name"),
						r.getInt("db_server_port"));
				mMapOfConnection.put(tenantId, lvFive9TenantData);
			}
		}
		catch (Exception e)
		{
			log.exception(e,"ive9DataManager::authorizeAgent EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}

	}



	/**
	 * tenantId is not consulted: every tenant gets the same main data source.
	 */
	public ODBCDataSource getFive9ODBCDataSource(Long tenantId)
	{
		return mFive9MainDBDataSource;
	}


	/**
	 * The map is read again after the load because the loader returns nothing and signals success
	 * only by having put the entry. The result is null when the load found no row or an exception
	 * was thrown.
	 */
	private Five9TenantData getFive9TenantData(String tenantName, Long tenantId) {

		LoggerI log = Log5jImp.getInstance();
		try
		{
			Five9TenantData lvFive9TenantData = mMapOfConnection.get(tenantId);
			if (lvFive9TenantData == null)
			{
				//It doesnt exist. Try to get it from db.
				loadFive9TenantDatasourceInformation(tenantId, tenantName);
			}



			lvFive9TenantData = mMapOfConnection.get(tenantId);
			if (lvFive9TenantData != null) {
				return lvFive9TenantData;
			}
			log.error("Five9DataManager::authorizeAgent Tenant Datasource not found tenantId[%s] tenantName[%s]",tenantId.toString(),tenantName);
			return null;
		}
		catch (Exception e)
		{
			log.exception(e,"EXCEPTION:: getFive9TenantData");
			return null;
		}
	}



	/**
	 * Returns false when the tenant entry cannot be resolved or anything throws; otherwise the
	 * answer comes from the tenant entry.
	 */
	boolean authorizeAgent(Long tenantId, String tenantName,String username, String token, int sessionType, Long rightNOWId)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{


			log.debug("Five9DataManager::authorizeAgent tenantId[%s] username[%s]",tenantId.toString(),username);

			Five9TenantData lvFive9TenantData = getFive9TenantData(tenantName, tenantId);
			if (lvFive9TenantData == null) {
				log.error("Five9DataManager::authorizeAgent Tenant Datasource not found tenantId[%s] tenantName[%s]",tenantId.toString(),tenantName);
				return false;
			}
			
			int lvSessionType = sessionType;
			// Any positive rightNOWId replaces the caller's type with 3: sessionType 1 with
			// rightNOWId 42 passes 3, while rightNOWId 0 keeps 1. A null rightNOWId fails on
			// unboxing and ends in the catch, returning false.
			if (rightNOWId > 0)
			{
				// RightNow session type
				lvSessionType = 3;
			}
			
			return  lvFive9TenantData.authorizeAgent(username, token, lvSessionType);
		}
		catch (Exception e)
		{
			log.exception(e,"EXCEPTION:: authorizeAgent");
			return false;
		}

	}


	/**
	 * Derives handle, progress, queue, resolution and first-response times for one item and saves
	 * them through the tenant entry. When the driver, the connection, the row or the tenant entry
	 * is missing, it returns after at most a log line.
	 */
	public void  five9ItemSummaryDump(String tenantName, Long tenantId, String itemId ) {


		LoggerI log = Log5jImp.getInstance();
		try {


			try
			{
				Class.forName("com.mysql.jdbc.Driver");
			}
			catch (ClassNotFoundException e)
			{
				log.exception(e,"Tenant[%s]:  five9ItemSummaryDump - EXCEPTION drive name",tenantId.toString());
				return;
			}



			DateTimeZone dtz = DateTimeZone.forID("UTC");

			log.debug("five9ItemSummaryDump:: tenantId[%s] itemId[%s]", tenantId.toString(), itemId);


			// The three if() columns classify sentiment: a non-null manualSentiment decides,
			// otherwise sentimentScore does, and a null score counts as neutral.
			String lvQuery = "SELECT socialitems.workedById,"
					+ "socialitems.profileId,"
					+ "socialitems.parentId," 
					+ "socialitems.startTime,"
					+ "socialitems.assignedTime,"
					+ "socialitems.resDate," 
					+ " firstresponse.replyTime as FRP,"
					+ "socialitems.lastDispositionId,"
					+ " socialitems.mediaType,"
					+ "socialitems.dispositionId,"
					+ "socialitems.personId,"
					+ "socialitems.source,"
					+ " tenants.five9accountid, "
					+ "tenants.five9partitionid," 
					+ " tenants.five9domainid,"
					+ " users.five9userid,"
					+ " profiles.five9ProfileId,"
					+ "groups.five9id,"
					+ " if( ( ( manualSentiment is not null AND manualSentiment > 0)  OR ( manualSentiment is  null AND sentimentScore > 0) ),1,0) as positive, "
					+ " if( ( ( manualSentiment is not null AND manualSentiment = 0)  OR ( manualSentiment is  null AND sentimentScore = 0)  OR ( manualSentiment is  null AND sentimentScore is null) ),1,0) as neutral, "
					+ " if( ( ( manualSentiment is not null AND manualSentiment < 0)  OR ( manualSentiment is  null AND sentimentScore < 0) ),1,0) as negative"	
					+ " FROM socialitems" + " LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id"
					+ " left join firstresponse on socialitems.id = firstresponse.id"
					+ " left join tenants on socialitems.tenantId = tenants.id"
					+ " left join users on socialitems.workedById = users.id"
					+ " left join profiles on socialitems.profileId = profiles.id"
					+ " left join groups on profiles.groupId = groups.id"
					+ " WHERE socialitems.id = ?";


			// Uses the tenant's read connection rather than the main Five9 data source; the
			// finally below releases it.
			ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
			if (odbcAccess == null) {
				log.debug("five9ItemSummaryDump:: tenantId[%s] itemId[%s] ERROR connecting to SOCO DB", tenantId.toString(), itemId);
				return;
			}

			try {

				String lvItemId = itemId;
				Long lvFive9UserId = 0L;
				Long lvFive9SkillId = 0L;
				Long lvFive9CampaignId = 0L;
				Long lvFive9DispositionId = 0L;
				Long lvCalculatedHandleTime = 0L;
				Long lvCalculatedProgressTime = 0L;
				Long lvCalculatedResolutionTime = 0L;
				Long lvCalculatedQueueTime = 0L;
				Long lvCalculatedFCRTime = 0L;
				Long lvFive9AccountId = 0L;
				int lvFive9Sentiment = Five9TenantData.SENTIMENT_NEUTRAL;
				
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, itemId);
				ResultSet r = odbcAccess.Select();


				// Only the first row is read, so extra rows from the tag join are ignored; with no
				// row, nothing is saved.
				if (r.next()) {

					Long lvProfileId = r.getLong("profileId");
					Long int_ItemWorkedById = r.getLong("workedById");
					String lvParentId = r.getString("parentId");
					int lvMediaType = r.getInt("mediaType");
					String lvPersonId = r.getString("personId");
					lvFive9AccountId = r.getLong("five9accountid");
					lvFive9UserId = r.getLong("five9userid");
					lvFive9CampaignId = r.getLong("five9ProfileId");
					lvFive9SkillId = r.getLong("five9Id");

					// The columns are multiplied by 1000 because DateTime takes epoch
					// milliseconds, so they are read as seconds. A SQL NULL reads as 0, which
					// makes the comparisons below skip that duration. The progress time comes from
					// the lastDispositionId column.
					Long lvStartTime = r.getLong("startTime") * 1000 ;
					Long lvAssignTime = r.getLong("assignedTime") * 1000;
					Long lvResponseTime = r.getLong("resDate") * 1000;
					Long lvFirstReponseTime = r.getLong("FRP") * 1000;
					Long lvProgressTime = r.getLong("lastDispositionId") * 1000;
					String source = r.getString("source");
					
					// Positive is checked first, then negative; if neither column is 1 the value
					// stays neutral.
					lvFive9Sentiment = Five9TenantData.SENTIMENT_NEUTRAL;
					int lvSentimentScore = r.getInt("positive");
					if (lvSentimentScore == 1) {
						lvFive9Sentiment = Five9TenantData.SENTIMENT_POSITIVE;
					}
					else {
						lvSentimentScore = r.getInt("negative");
						if (lvSentimentScore == 1) {
							lvFive9Sentiment = Five9TenantData.SENTIMENT_NEGATIVE;
						}						
					}


					SLADuration sla = new SLADuration(tenantId);

					// Each duration is computed only when its end is after its start; otherwise it
					// stays 0. SLADuration measures the span, which is cut to whole seconds and
					// turned back into milliseconds: a 90500 ms span becomes 90000.
					if (lvResponseTime > lvStartTime) {
						DateTime fromDate = new DateTime(lvStartTime, dtz);
						DateTime toDate = new DateTime(lvResponseTime, dtz);
						Duration duration = sla.calculateElapsedTime(fromDate, toDate, dtz);
						lvCalculatedHandleTime = duration.getStandardSeconds() * 1000;
					}

					if ( lvProgressTime > lvAssignTime) {
						DateTime fromDate = new DateTime(lvAssignTime, dtz);
						DateTime toDate = new DateTime(lvProgressTime, dtz);
						Duration duration = sla.calculateElapsedTime(fromDate, toDate, dtz);
						lvCalculatedProgressTime = duration.getStandardSeconds() * 1000;
					}

					if (lvAssignTime > lvStartTime) {
						DateTime fromDate = new DateTime(lvStartTime, dtz);
						DateTime toDate = new DateTime(lvAssignTime, dtz);
						Duration duration = sla.calculateElapsedTime(fromDate, toDate, dtz);
						lvCalculatedQueueTime = duration.getStandardSeconds() * 1000;
					}

					// Resolution is the handle time left after queue and progress time, clamped at
					// 0. Handle 600000, queue 120000 and progress 300000 give 180000; progress
					// 700000 would give a negative value and so 0.
					lvCalculatedResolutionTime = lvCalculatedHandleTime - lvCalculatedQueueTime - lvCalculatedProgressTime;
					if (lvCalculatedResolutionTime < 0) {
						lvCalculatedResolutionTime = 0L;
					}


					if (lvFirstReponseTime > lvStartTime) {
						DateTime fromDate = new DateTime(lvStartTime, dtz);
						DateTime toDate = new DateTime(lvFirstReponseTime, dtz);
						Duration duration = sla.calculateElapsedTime(fromDate, toDate, dtz);
						lvCalculatedFCRTime = duration.getStandardSeconds() * 1000;
					}

					// A tenant that cannot be resolved skips only the save; the durations above
					// are computed either way.
					Five9TenantData lvFive9TenantData = getFive9TenantData(tenantName, tenantId);
					if (lvFive9TenantData != null) {

						lvFive9TenantData.saveItemDataSummaryInFive9(	lvFive9AccountId, 
								tenantId, 
								lvFive9UserId, 
								lvFive9SkillId, 
								lvFive9CampaignId, 
								lvParentId ,
								itemId, 
								lvStartTime, 
								lvResponseTime, 
								lvMediaType, 
								lvFive9DispositionId, 
								lvCalculatedHandleTime, 
								lvCalculatedProgressTime, 
								lvCalculatedResolutionTime, 
								lvCalculatedQueueTime, 
								lvCalculatedFCRTime,
								lvPersonId,
								lvFive9Sentiment,
								source);

					}
				}

			} catch (Exception e) {
				log.exception(e,"EXCEPTION:: five9ItemSummaryDump DB");
			}

			finally {
				// Releases the read connection whether the select succeeded or threw.
				odbcAccess.Disconnect();
			}

		}

		catch (Exception e) {
			// Catches failures outside the database block, such as a null tenantId failing in
			// toString.
			log.exception(e,"EXCEPTION:: five9ItemSummaryDump");
		}

	}
}
