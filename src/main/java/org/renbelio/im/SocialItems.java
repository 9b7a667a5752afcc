/*
 * Collects social items in memory and writes them to per-tenant database tables, either in bulk or
 * one item at a time. Items added through addItem go into both a list and a map keyed by item id.
 * The list keeps insertion order and drives getSize and dumpInDatabase. dumpInDatabase writes two
 * local text files and bulk loads socialitems and then socialitemsdata over one write connection.
 * The static helpers each open a tenant connection, run prepared statements, log failures instead
 * of throwing, and disconnect in a finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SocialItems 
{
	/**
	 * Insertion-ordered store: two items with the same id stay here as separate entries. Its size
	 * is what getSize reports and what dumpInDatabase iterates.
	 */
	private List<SocialItem> listOfItems = new LinkedList<SocialItem>();
	/**
	 * Keyed by getId(): a later item with the same id replaces the earlier one here while the list
	 * keeps both, so the map and list sizes can differ.
	 */
	private Map<String, SocialItem> mapOfItems = new HashMap<String, SocialItem>();
	
	
	/**
	 * A method that creates a social Item object using the items propeties given
	 * @return			The created item
	 * error codes: N/A
	 */
	public static SocialItem createItem( 
			String id
			, long tenantId
			, long profileId
			, String socialItemId
			, String url
			, String title
			, String authorAccount
			, Long datePublished
			, String author
			, String source
			, String authorId
			, String fullData
			, String newAuthorId
			, String lang
			, String linkURL
			, String linkCaption
			, String iconURL
			, Long likeCount
			, String pictureURL
			, String description
			, String place
			, String videoURL
			, String parentId
			 , Long workedById
			)
	{
		// The item is only constructed, not added to any collection; the instance addItem overload
		// builds and stores in one call.
		SocialItem lvItem = new SocialItem(id, tenantId, profileId, socialItemId, url, title
				, authorAccount, datePublished, author, source, authorId, fullData, newAuthorId
				, lang, linkURL, linkCaption, iconURL, likeCount, pictureURL, description, place, videoURL, parentId, workedById);

		return lvItem;
	}
	
	/**
	 * This method will add an item to the collection
	 * @param	lvItem		the item to be add
	 */
	public void	addItem(SocialItem	lvItem)
	{
		listOfItems.add(lvItem);
		// Order of the two inserts does not matter for reads, but both must happen so the list and
		// map describe the same items.
		mapOfItems.put(lvItem.getId(), lvItem);
	}	
	
	/**
	 * Builds the item exactly as createItem does, then stores it in both the list and the map as
	 * addItem(SocialItem) does, and returns the new instance.
	 */
	public SocialItem addItem(String id, long tenantId, long profileId, String socialItemId, String url, String title
			, String authorAccount, Long datePublished, String author, String source, String authorId, String fullData
			, String newAuthorId, String lang, String linkURL, String linkCaption, String iconURL
			, Long likeCount, String pictureURL, String description, String place, String videoURL, String parentId, Long workedById)
	{
		// -- Creates the item object
		SocialItem lvItem = new SocialItem(id, tenantId, profileId, socialItemId, url, title
				, authorAccount, datePublished, author, source, authorId, fullData, newAuthorId, lang, linkURL
				, linkCaption, iconURL, likeCount, pictureURL, description, place, videoURL, parentId, workedById);

		// -- Adds the item to the collection
		listOfItems.add(lvItem);
		mapOfItems.put(lvItem.getId(), lvItem);
		
		return lvItem;
	}

	
	/**
	 * A method that returns the social Item objects size.
	 * @return 			The size of the array list
	 * 
	 */
	public int getSize()
	{
		// Counts list entries, so an id added twice is counted twice.
		return listOfItems.size();
	}
	
	
	/**
	 * A method that writes the items collection to temporary files and bulk loads them into the database
	 * 
	 */
	void dumpInDatabase(Long tenantId, String filenamePrefix)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug( "SocialItems:: dumpInDatabase");
		try 
		{
			// An empty collection creates no files and opens no connection.
			if ( listOfItems.size() <= 0 )
				return;
			
			// Both names combine the prefix with a millisecond timestamp and are relative to the
			// working directory. currentTimeMillis is called separately for each name, so the two
			// stamps can differ.
			String lvFileName = "./socialItems_" + filenamePrefix + System.currentTimeMillis() + ".txt";
			String lvFileDataName = "./socialItemsData_" + filenamePrefix + System.currentTimeMillis() + ".txt";
			File itemSourceStore = new File(lvFileName);
			FileWriter lvOutStream = new FileWriter(itemSourceStore);
			BufferedWriter lvOut = new BufferedWriter(lvOutStream);
			

			File itemDataSourceStore = new File(lvFileDataName);
			FileWriter lvOutStreamData = new FileWriter(itemDataSourceStore);
			BufferedWriter lvOutData = new BufferedWriter(lvOutStreamData);
			

			// Each item contributes one record to each file, in list order. The LOAD DATA clauses
			// below split fields on SocialItem.columnSeperator and records on
			// SocialItem.endOfLineIndicator, so getLine and getItemDataLine have to use those same
			// markers.
			for (SocialItem element : listOfItems)
			{
				lvOut.write(element.getLine());
				
				lvOutData.write(element.getItemDataLine());
			}
			// Closing flushes the buffered writers, so each file is complete on disk before the
			// loads read it.
			lvOut.close();

			lvOutData.close();

			ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
			boolean lvLoadFailed = false;
			// Without a connection the method returns here, and both files stay on disk.
			if (odbcAccess == null) 
			{ 
				return; 
			}
			
			try 
			{
				// The relative path is wrapped in single quotes and inlined into the statement
				// text.
				String lvDBFileName = "'" + lvFileName + "'";
				String lvStatement = "LOAD DATA LOCAL INFILE "
						+ lvDBFileName
						+ " INTO TABLE socialitems"
						+ " FIELDS TERMINATED BY '" + SocialItem.columnSeperator +"'"
						+ " LINES TERMINATED BY '" + SocialItem.endOfLineIndicator +"'";					

				
				odbcAccess.CreatePrepareStatement(lvStatement);
				// A negative result marks the load as failed, but the data load below still runs.
				if (odbcAccess.InsertUpdate() < 0)
					lvLoadFailed = true;
				
				
				String lvDBFileDataName = "'" + lvFileDataName + "'";
				// socialitemsdata is loaded after socialitems.
				lvStatement = "LOAD DATA LOCAL INFILE "
						+ lvDBFileDataName
						+ " INTO TABLE socialitemsdata"
						+ " FIELDS TERMINATED BY '" + SocialItem.columnSeperator +"'"
						+ " LINES TERMINATED BY '" + SocialItem.endOfLineIndicator +"'";					

				
				odbcAccess.CreatePrepareStatement(lvStatement);
				if (odbcAccess.InsertUpdate() < 0)
					lvLoadFailed = true;
				
				
				
			}
			catch ( Exception e )
			{
				// Any exception from either load marks failure, so the files are kept.
				lvLoadFailed = true;
				log.exception(e, "EXCEPTION: dumpInDatabase DB Error");
			}
			finally
			{
				// Disconnects whether the loads succeeded, failed or threw.
				odbcAccess.Disconnect();
			}
			// The files are deleted only when the loads succeeded. A DB failure is logged
			// above and does not propagate; the files are then left on disk.
			if ( !lvLoadFailed )
			{
				itemSourceStore.delete();
				itemDataSourceStore.delete();
			}
		}
		catch( Exception e )
		{
			// Errors while creating or writing the files end up here, are logged and do not reach
			// the caller.
			log.exception(e, "EXCEPTION: dumpInDatabase Wrtie File ERROR");
		}
	}

	/**
	 * A method that inserts the item into the database / socialitems table
	 * @param sItem	the item to be saved
	 * @return		true if inserted successfully and false if not / error happened
	 */
	public static  boolean saveItem( SocialItem sItem )
	{
		LoggerI log = Log5jImp.getInstance();
		// A null item returns false before any driver or connection work.
		if ( sItem == null )
		{
			return false;
		}
		
		// Current time in Unix seconds, stored as startTime through parameter 14.
		long lvNow = System.currentTimeMillis()  / 1000;

		try
		{
			// Loads the MySQL driver class by name; if it is absent, the method returns false
			// without connecting.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.error( "ERROR:: Item::saveItem No JDBC Driver found");
			return false;
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(sItem.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null) 
		{ 
			log.error( "ERROR:: Utilities::saveItem Error Connnecting to the Database");
			return false; 
		}
		
		try
		{
			// Names 45 columns against 45 placeholders. A new column needs both a name and a
			// placeholder, and the SetField indexes below must follow the same column order.
			String insert = "INSERT INTO socialitems ( "
					+ "id, tenantId, profileId, socialItemId, url, title, publicationId"
					+ ", authorAccount, datePublished, mediatype,  author"
					+ ", influenceScore, relevancy, startTime, workedById, dispositionId, wasResponded, resDate"
					+ ", gotAuthor, NLUTask, NLUTime, rulesTask, rulesTime, NBATask, NBATime"
					+ ",  assignedTime, source, authorId, sentiment, dispositionTime, personId, topicThreadId"
					+ ", lang, pictureURL, linkURL,  linkCaption, iconURL, likeCount, description, place"
					+ ", videoURL, parentId, retweet, favorite, contentid"
			 	+ " ) VALUES ("
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?"
				+ ")"
				;
			odbcAccess.CreatePrepareStatement(insert);
			
			odbcAccess.SetField(1, sItem.getId());
			odbcAccess.SetField(2, sItem.getTenantId());
			odbcAccess.SetField(3, sItem.getProfileId());
			odbcAccess.SetField(4, sItem.getSocialItemId());
			odbcAccess.SetField(5, sItem.getUrl());
			odbcAccess.SetField(6, sItem.getTitle());
			
			odbcAccess.SetField(7, sItem.getPublicationId());
			odbcAccess.SetField(8, sItem.getAuthorAccount());
			odbcAccess.SetField(9, sItem.getDatePublished());
			odbcAccess.SetField(10, sItem.getMediaType());
			odbcAccess.SetField(11, sItem.getAuthor());
			
			// influenceScore and relevancy come from the item. startTime is set from lvNow rather
			// than from the item.
			odbcAccess.SetField(12, sItem.getInfluenceScore());
			odbcAccess.SetField(13, sItem.getRelevancy());
			odbcAccess.SetField(14, lvNow);
			odbcAccess.SetField(15, sItem.getWorkedById());
			odbcAccess.SetField(16, sItem.getDispositionId());
			odbcAccess.SetField(17, sItem.getWasResponded());
			odbcAccess.SetField(18, sItem.getResDate());
			
			// Parameters 19 through 26 set gotAuthor, the NLU, rules and NBA task and time
			// columns, and assignedTime to 0.
			odbcAccess.SetField(19, 0); 
			odbcAccess.SetField(20, 0); 
			odbcAccess.SetField(21, 0);
			odbcAccess.SetField(22, 0);
			odbcAccess.SetField(23, 0);
			odbcAccess.SetField(24, 0);
			odbcAccess.SetField(25, 0);
			odbcAccess.SetField(26, 0);
			
			odbcAccess.SetField(27, sItem.getSource());
			odbcAccess.SetField(28, sItem.getAuthorId());
			odbcAccess.SetField(29, sItem.getSentiment());
			// dispositionTime starts at 0.
			odbcAccess.SetField(30, 0);
			odbcAccess.SetField(31, sItem.getPersonId());
			odbcAccess.SetField(32, sItem.getTopicThreadId());
			
			odbcAccess.SetField(33, sItem.getLang());
			odbcAccess.SetField(34, sItem.getPictureURL());
			odbcAccess.SetField(35, sItem.getLinkURL());
			odbcAccess.SetField(36, sItem.getLinkCaption());
			odbcAccess.SetField(37, sItem.getIconURL());
			
			odbcAccess.SetField(38, sItem.getLikeCount());
			odbcAccess.SetField(39, sItem.getDescription());
			odbcAccess.SetField(40, sItem.getPlace());
			odbcAccess.SetField(41, sItem.getVideoURL());
			odbcAccess.SetField(42, sItem.getParentId());
			
			// --
			// -- These will be populated during the runs
			// --
			odbcAccess.SetField(43, 0);
			odbcAccess.SetField(44, 0);
			odbcAccess.SetField(45, 0);
			
			int res = odbcAccess.InsertUpdate();
			
			// The socialitemsdata row is written only when the socialitems insert reports at least
			// one affected row.
			if ( res > 0 )
			{
				 res = 0;
				
				insert = "INSERT INTO socialitemsdata ("
						+ "id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata"
						+ ", telligentKnowledged, telligentContainerId"
				 		+ ")VALUES ("
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?"
						+ ")"
				;
				
				odbcAccess.CreatePrepareStatement(insert);
				
				odbcAccess.SetField(1, sItem.getId());
				odbcAccess.SetField(2, sItem.getTenantId());
				odbcAccess.SetField(3, sItem.getSocialItemId());
				odbcAccess.SetField(4, sItem.getProfileId());
				// creationtime takes the item's datePublished, not lvNow.
				odbcAccess.SetField(5, sItem.getDatePublished());
				odbcAccess.SetField(6, sItem.getFullData());
				// replydata starts empty, telligentKnowledged as "N" and telligentContainerId as
				// -1.
				odbcAccess.SetField(7, "");
				odbcAccess.SetField(8,  "N");
				odbcAccess.SetField(9,  -1);
				
				res = odbcAccess.InsertUpdate();
			}
			
			// True only when both inserts affect rows. If the second insert fails, the socialitems
			// row already written is not removed.
			return (res > 0);
		}
		catch(Exception e)
		{
			log.exception(e, "EXCEPTION:: Utiliteis::saveItem Error in saveItemInDataBase()");
		}
		finally
		{
			// Disconnects on every path past the connection check, including after the return
			// above.
			odbcAccess.Disconnect();
		}
		return false;
	}

	
	/**
	 * A method that inserts the Attachments into the database / facebookattachments table
	 * @param tenantId		the tenant the attachments belong to
	 * @param id			the id of the private message
	 * @param attachments	the attachments to be saved
	 * @return		true if inserted successfully false if not / error happened
	 */

	public static boolean savePrivateMessageAttachemnts(Long tenantId, String id, String attachments)
	{
		LoggerI log = Log5jImp.getInstance();
		// A null id or attachments returns false before the driver is loaded.
		if ( id == null || attachments == null )
		{
			return false;
		}
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.error( "ERROR:: Item::savePrivateMessageAttachemnts No JDBC Driver found");
			return false;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null) 
		{ 
			log.error( "ERROR:: Utilities::savePrivateMessageAttachemnts Error Connnecting to the Database");
			return false; 
		}
		
		try
		{
			String insert = "INSERT INTO facebookattachments (id, attachments)VALUES (?, ?)";
			odbcAccess.CreatePrepareStatement(insert);
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2,  attachments);
			
			int res = odbcAccess.InsertUpdate();

			// True when the insert affected at least one row; exceptions are logged and fall
			// through to return false.
			return (res > 0);
		}
		catch(Exception e)
		{
			log.exception(e, "EXCEPTION:: Utiliteis::savePrivateMessageAttachemnts Error in saveItemInDataBase()");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return false;
	}	

	public static void updateVolumeReports( long tenantId, String itemId )
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug( " -> updateVolumeReports item[%s]", itemId);
		// A null or empty id returns before any connection is opened.
		if ( itemId == null || itemId.isEmpty() )
			return;
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.error( "ERROR:: SocialItems::updateVolumeReports No JDBC Driver found");
			return;
		}
		// Uses the write connection because the same connection issues the REPLACE below.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null) 
		{ 
			log.error( "ERROR:: SocialItems::updateVolumeReports Error Connnecting to the Database");
			return;
		}
		
		try
		{
			// The query turns nulls into defaults: -2 for the sentiment fields, -1 for the spam
			// fields, and autoIssue when manualIssue is null. Because socialitemstags is left
			// joined, an item without a tags row still yields a row. The profiles join is inner,
			// so an item whose profile is missing yields none.
			String lvQuery = "SELECT socialitems.id,socialitems.starttime,socialitems.tenantId,socialitems.resDate,socialitems.assignedTime,socialitems.profileId,socialitems.mediatype,socialitems.workedById,socialitems.wasresponded, socialitems.datePublished, "
					+ "if( manualSentiment is not null, manualSentiment, -2)  as manualSentiment, if( sentimentScore is not null , sentimentScore,  -2)   as sentimentScore, "
					+ "if( manualIssue is not Null, manualIssue, autoIssue) as clusterId, if( manualSpam is not null, manualSpam, -1) as manualSpam,"
					+ " if( spamScore is not null, spamScore, -1) as spamScore, profiles.groupId "
					+ "FROM socialitems "
					+ "INNER join profiles ON profiles.id = socialitems.profileId "
					+ "LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id "
					+ "WHERE socialitems.id = ? ";
			
			log.debug( "-> updateVolumeReports:: QUERY[%s] ", lvQuery);
			log.debug( "-> updateVolumeReports:: params[%s] ", itemId);

			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
			ResultSet r = odbcAccess.Select();
			VolumeReportItem interaction = null;
			
			int INTsentimentScore = -2;
			int INTspamScore = -1;
			
			// Only the first matching row is used. When there is no row, nothing is written to
			// volumeReports.
			if ( r.next() )
			{
				
				// Buckets the score: above 0.5 gives 1, 0 to 0.5 gives 0, and -1 up to 0 gives -1.
				// Anything below -1, such as the -2 default for a null score, stays -2. For
				// example, 0.7 gives 1, 0.3 gives 0, -0.4 gives -1 and -2 gives -2.
				Float sentimentScore = r.getFloat("sentimentScore" );
				
				if( sentimentScore > 0.5 )
				{
					INTsentimentScore = 1;
				}
				else if( sentimentScore  >= 0)
				{
					INTsentimentScore = 0;
				}
				else if( sentimentScore < 0 && sentimentScore >= -1)
				{
					INTsentimentScore = -1;
				}
				
				// Above 0.5 gives 1 and 0 to 0.5 gives 0. Any negative value, including the -1
				// default for a null score, stays -1.
				Float spamScore = r.getFloat("spamScore" );

				if(spamScore > 0.5)
				{
					INTspamScore = 1;
				}
				else if (spamScore >= 0)
				{
					INTspamScore = 0;
				}

				interaction = 
					new VolumeReportItem(
							 r.getLong("tenantId"), 
								r.getString("id"), 
								r.getInt("manualSentiment"), 
								INTsentimentScore, 
								r.getInt("manualSpam"),
								INTspamScore , 
								r.getInt("wasresponded"),
							r.getLong("starttime"), 
							r.getLong("resDate"), 
							0 , 
							0, 
							0, 
							r.getLong("profileId"), 
							r.getInt("groupId"),
							r.getInt("clusterId"), 
							r.getInt("mediatype"), 
							r.getLong("datePublished") );
			
				log.debug( "-> updateVolumeReports:: Item found, replacing item into volumeReports " );

				// REPLACE deletes any existing row with the same primary or unique key value
				// before inserting, so rerunning for an item refreshes its row.
				lvQuery = "REPLACE INTO volumeReports(interactionId,tenantId,manualSentiment,sentimentScore,manualSPAM,SPAMScore,startTime,profileId,groupId,clusterId,mediatype,datePublished ) "
						+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ";
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, interaction.getInteractionId());
				odbcAccess.SetField(2, interaction.getTenantId());
				odbcAccess.SetField(3, interaction.getManualSentiment());
				odbcAccess.SetField(4, interaction.getSentimentScore());
				odbcAccess.SetField(5, interaction.getManualSPAM());
				odbcAccess.SetField(6, interaction.getSPAMScore());
				odbcAccess.SetField(7, interaction.getStarttime());
				odbcAccess.SetField(8, interaction.getProfileId());
				odbcAccess.SetField(9, interaction.getGroupId());
				odbcAccess.SetField(10, interaction.getClusterId());
				odbcAccess.SetField(11, interaction.getMediaType());
				odbcAccess.SetField(12, interaction.getDatePublished());
				
				odbcAccess.InsertUpdate();
				log.debug( "-> updateVolumeReports:: done " );
			}
		}
		catch( Exception e )
		{
			log.exception(e, "EXCEPTION:: SocialItems::updateVolumeReports Error)");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
	
	public static boolean existsInVolumeReports(Long tenantId, String id)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.error( "ERROR:: SocialItems::existsInVolumeReports No JDBC Driver found");
			return false;
		}
		// Uses the read connection, unlike the other helpers here.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null) 
		{ 
			log.error( "ERROR:: SocialItems::existsInVolumeReportss Error Connnecting to the Database");
			return false; 
		}
		
		try
		{
			String insert = "SELECT * FROM volumeReports WHERE interactionId =  ? ";
			odbcAccess.CreatePrepareStatement(insert);
			odbcAccess.SetField(1, id);
			
			ResultSet r = odbcAccess.Select();
			
			// True when any volumeReports row has this interactionId. A missing driver, missing
			// connection or query error also returns false, so false does not prove the row is
			// absent.
			if ( r.next() )
			{
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			log.exception(e, "EXCEPTION:: SocialItems::existsInVolumeReports Error in saveItemInDataBase()");
			return false;
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}
}
