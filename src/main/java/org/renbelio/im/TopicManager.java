/*
 * Stores and looks up per-tenant topics in a SQL database and links social items to them through
 * the socialitems.topicThreadId column. Every public method follows the same steps: load the MySQL
 * JDBC driver class, get a tenant-specific ODBCAccess (read or write) from TenantAccessManager,
 * prepare a statement, bind values by 1-based position, run it, and disconnect in a finally block.
 * Database errors are logged and reported as null, false, an empty string or a partly filled or
 * empty JSONArray. addDefaultTopic chains getClusterName, createTopic and an item update, each on
 * its own connection.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Holds no state; every method is static and opens and closes its own connection per call.
 */
public class TopicManager {
	
	/**
	 * Returns the topicId whose name exactly matches topicName within the tenant. It returns null
	 * when the driver is missing, no connection is available, nothing matches or the query fails.
	 * If several rows match, only the first row's id is returned.
	 */
	public static String getTopic(String userName,Long tenantId,String topicName){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getTopic",userName);
		try
	    {
			// Loading the class lets the driver register itself with DriverManager; if it is
			// absent the method stops before asking for a connection.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  searchTopic - EXCEPTION drive name",userName);
			return null;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		// Returning here, before the try, keeps the finally block from calling Disconnect on a
		// null access object.
		if( odbcAccess == null ) {
			return null;
		}
		try {
			String lvQuery = "SELECT  topicId FROM topics WHERE tenantId = ? AND topicName = ?";
			log.debug ("Agent[%s]:  searchTopic query [%s] ",userName,lvQuery );
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, topicName );
			ResultSet r = odbcAccess.Select();
			if( !r.next()){
				return null;
			}
			// The finally block still runs after this return, so the connection is closed before
			// the id reaches the caller.
			return r.getString("topicId");
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  searchTopic - EXCEPTION",userName);
		} finally {
			odbcAccess.Disconnect();
		}
		return null;
	}
	/**
	 * Inserts a topic row using the id the caller supplies. It returns true only when InsertUpdate
	 * reports at least one affected row. lvResult stays -1 if anything throws, which yields false.
	 */
	public static boolean createTopic(String userName,Long tenantId,String name, String topicId) {
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  createTopic",userName);
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  createTopic - EXCEPTION drive name",userName);
			return false;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if( odbcAccess == null ) {return false;}
		int lvResult = -1;
		try {
			String lvQuery = "INSERT INTO topics(topicId,tenantId,topicName,creationTime,deletionTime,modificationTime) VALUES(?,?,?,?,?,?)";
			log.debug ("Agent[%s]:  createTopic query [%s] ",userName,lvQuery );
			// Timestamps are stored as whole seconds; integer division truncates, so 5,999 ms
			// becomes 5.
			Long lvNow = System.currentTimeMillis( )/1000;
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, topicId);
			odbcAccess.SetField(2, tenantId );
		    odbcAccess.SetField(3, name );
			odbcAccess.SetField(4, lvNow );
			// A new topic gets deletionTime 0, while creationTime and modificationTime share the
			// same lvNow value.
			odbcAccess.SetField(5, 0 );
			odbcAccess.SetField(6, lvNow );
			lvResult = odbcAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  createTopic - EXCEPTION",userName);
		} finally {
			odbcAccess.Disconnect();
		}
		if( lvResult > 0 )
			return true;
		return false;
		
		
	}
	/**
	 * Renames a topic and refreshes its modificationTime. The row is matched on topicId alone, and
	 * tenantId only chooses the connection. A null name, topicId or userName returns false before
	 * any database work.
	 */
	public static boolean updateTopic(String userName,Long tenantId,String name, String topicId ){
		LoggerI log = Log5jImp.getInstance();
		if( name == null || topicId == null || userName == null)
			return false;
		
		log.debug("Agent[%s]:  updateTopic",userName);
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  updateTopic - EXCEPTION drive name",userName);
			return false;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if( odbcAccess == null ) {return false;}
		int lvResult = -1;
		try {
			String lvQuery = "UPDATE topics set topicName = ?, modificationTime = ? WHERE topicId =? ";
			log.debug ("Agent[%s]:  updateTopic query [%s] ",userName,lvQuery );
			Long lvNow = System.currentTimeMillis( )/1000;
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, lvNow );
		    odbcAccess.SetField(3, topicId );
			lvResult = odbcAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  updateTopic - EXCEPTION",userName);
		} finally {
			odbcAccess.Disconnect();
		}
		if( lvResult > 0 )
			return true;
		return false;
	}
	/**
	 * Points one social item at a topic by writing topicId into its topicThreadId. Returns true
	 * when at least one row changed.
	 */
	public static boolean updateItemWithTopic(Long tenantId,String userName,String itemId,String topicId){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  createTopic",userName);
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  updateItemWithTopic - EXCEPTION drive name",userName);
			return false;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if( odbcAccess == null ) {return false;}
		int lvResult = -1;
		try {
			String lvQuery = "UPDATE socialitems SET topicThreadId = ? WHERE id = ?";
			log.debug ("Agent[%s]:  updateItemWithTopic query [%s] ",userName,lvQuery );
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, topicId);
			odbcAccess.SetField(2, itemId );
			lvResult = odbcAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  updateItemWithTopic - EXCEPTION",userName);
		} finally {
			odbcAccess.Disconnect();
		}
		if( lvResult > 0 )
			return true;
		return false;
	}
	
	/**
	 * Finds the tenant's topics whose names match regEx using MySQL REGEXP. Each match is turned
	 * into Topic JSON. The array is returned even on failure, so callers receive an empty array
	 * rather than null.
	 */
	public static JSONArray searchTopic(String userName,Long tenantId,String regEx){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  searchTopic",userName);
		JSONArray lvResultSearch = new JSONArray();
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  searchTopic - EXCEPTION drive name",userName);
			return lvResultSearch;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if( odbcAccess == null ) {
			return lvResultSearch;
		}
		try {
			String lvQuery = "SELECT  topicId,tenantId,topicName,creationTime FROM topics WHERE tenantId = ? AND topicName REGEXP ?";
			log.debug ("Agent[%s]:  searchTopic query [%s] ",userName,lvQuery );
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, regEx );
			ResultSet r = odbcAccess.Select();
			// Rows converted before an exception stay in the returned array.
			while( r.next() ){
				Topic lvTopic = new Topic();
				lvTopic.setTopicId(r.getString("topicId") );
				lvTopic.setTopic( r.getString("topicName") );
				lvTopic.setCreationTime(r.getLong("creationTime") );
				lvResultSearch.put( lvTopic.toJSON() );
			}
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  searchTopic - EXCEPTION",userName);
		} finally {
			odbcAccess.Disconnect();
		}
		return lvResultSearch;
	}
	/**
	 * Fills lvMapOfAccounts in place: for each author-topic pair found on the listed authors'
	 * items, the topic's JSON is added to the matching Author. Ids missing from the map are
	 * skipped.
	 */
	public static void getAuthorTopics(String userName,Long tenantId,String listofAuthors, Map<String, Author> lvMapOfAccounts){
		
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getAuthorTopics",userName);
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  getAuthorTopics - EXCEPTION drive name",userName);
			return;
		}
		// The list is parsed before connecting, so a null or empty list returns without opening a
		// connection and without building an empty IN ().
		List<String> lvAuthorIds = splitAuthorList(listofAuthors);
		if( lvAuthorIds.isEmpty() ) {
			return;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if( odbcAccess == null ) {
			return;
		}
		try {
			// Builds one placeholder per id; three ids give "?,?,?".
			StringBuilder lvPlaceholders = new StringBuilder();
			for( int i = 0; i < lvAuthorIds.size(); i++ ) {
				if( i > 0 )
					lvPlaceholders.append(',');
				lvPlaceholders.append('?');
			}
			// The join plus "topicId is not null" keeps only items linked to an existing topic.
			// Grouping by personId and topicId reports each pair once, so an author with ten items
			// in one topic gets that topic once.
			String lvQuery = "select personId,topics.topicId,topics.topicName,topics.creationTime " + 
					" from socialitems LEFT JOIN topics on topics.topicId = socialitems.topicThreadId " +
					" WHERE socialitems.tenantId = ? and topics.topicId is not null AND personid in  ( "+lvPlaceholders +" ) " + 
					" group by personId,topicId";

			log.debug ("Agent[%s]:  getAuthorTopics query [%s] ",userName,lvQuery );
			odbcAccess.CreatePrepareStatement(lvQuery);
			// Parameter 1 is tenantId, so author ids bind from position 2; ids a, b, c go to 2, 3,
			// 4.
			odbcAccess.SetField(1, tenantId);
			for( int i = 0; i < lvAuthorIds.size(); i++ ) {
				odbcAccess.SetField(i + 2, lvAuthorIds.get(i));
			}
			ResultSet r = odbcAccess.Select();
			Author lvAuthor = null;
			while( r.next() ){
				lvAuthor = lvMapOfAccounts.get(r.getString("personId"));
				if( lvAuthor == null)
					continue;
				Topic lvTopic = new Topic();
				lvTopic.setTopicId(r.getString("topicId") );
				lvTopic.setTopic( r.getString("topicName") );
				lvTopic.setCreationTime(r.getLong("creationTime") );
				lvAuthor.AddTopic(lvTopic.toJSON());
			}
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  getAuthorTopics - EXCEPTION",userName);
		} finally {
			odbcAccess.Disconnect();
		}
	}
	
	/**
	 * Splits a comma-separated id list, trims each part, strips one matching pair of single or
	 * double quotes and drops empty parts. For example, " 'a1', \"b2\",,c3 " gives a1, b2, c3. A
	 * lone quote character is shorter than 2 and is kept as is. Null gives an empty list.
	 */
	private static List<String> splitAuthorList(String listofAuthors) {
		List<String> lvIds = new ArrayList<String>();
		if( listofAuthors == null )
			return lvIds;
		for( String lvPart : listofAuthors.split(",") ) {
			String lvId = lvPart.trim();
			if( lvId.length() >= 2 && ((lvId.startsWith("'") && lvId.endsWith("'")) || (lvId.startsWith("\"") && lvId.endsWith("\""))) )
				lvId = lvId.substring(1, lvId.length() - 1);
			if( !lvId.isEmpty() )
				lvIds.add(lvId);
		}
		return lvIds;
	}
	
	/**
	 * Reports whether an item's topicThreadId is long enough to count as a topic. It returns false
	 * for a null itemId, a missing item or any error.
	 */
	public static boolean itemHasTopic(String userName,Long tenantId,String itemId){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  itemHasTopic [%s]",userName, itemId);
		if( itemId == null)
			return false;
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  itemHasTopic - EXCEPTION drive name",userName);
			return false;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if( odbcAccess == null ) {
			return false;
		}
		try {
			String lvQuery = "select topicThreadId  from socialitems WHERE id = ?";
			log.debug ("Agent[%s]:  getAuthorTopics query [%s] ",userName,lvQuery );
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
			ResultSet r = odbcAccess.Select();
			if( !r.next() )
				return false;
			// A SQL NULL here comes back as null, so length() throws and the catch returns false.
			// A 36-character UUID written by addDefaultTopic passes the length test.
			String topicThreadId = r.getString("topicThreadId");
			// only a thread id longer than 20 characters counts as a topic
			if( topicThreadId.length() <= 20)
				return false;
			else
				return true;
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  itemHasTopic - EXCEPTION",userName);
			return false;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	/**
	 * Gives an item a new topic named from its cluster and author, then points the item's
	 * topicThreadId at it. The cluster name is fetched first on its own read connection, which is
	 * closed before the write connection is opened.
	 */
	public static void  addDefaultTopic(String userName,Long tenantId,String itemId,String authorName){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  addDefaultTopic [%s]",userName, itemId);
		if( itemId == null)
			return;
		String lvClusterName = getClusterName(userName, tenantId, itemId);
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  addDefaultTopic - EXCEPTION drive name",userName);
			return;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if( odbcAccess == null ) {
			return;
		}
		String lvQuery;
		String topicId = UUID.randomUUID().toString();
		// For cluster "Billing" and author "author1" this gives "Billing For: author1". An empty
		// cluster name gives " For: author1".
		String topicName =   lvClusterName + " For: " + authorName;
		// createTopic uses its own write connection. The item update below runs whatever
		// createTopic returns.
		createTopic(userName, tenantId, topicName, topicId );
		try {
			lvQuery = "UPDATE socialitems  set topicThreadId = ?" + 
					"WHERE id = ?";
			
			log.debug ("Agent[%s]:  addDefaultTopic query [%s] topicName [%s]",userName,lvQuery,topicName );
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, topicId);
			odbcAccess.SetField(2, itemId );
			odbcAccess.InsertUpdate();
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  addDefaultTopic - EXCEPTION",userName);
			return ;
		} finally {
			odbcAccess.Disconnect();
		}
	}
	/**
	 * Resolves an item's cluster name in two queries: the item's cluster id, then that cluster's
	 * name. Returns "" for a null itemId, no connection, a missing item, a non-positive id, a
	 * missing cluster or an error.
	 */
	public static  String getClusterName(String userName,Long tenantId,String itemId){
		LoggerI log = Log5jImp.getInstance();
		log.debug("Agent[%s]:  getClusterName [%s]",userName, itemId);
		if( itemId == null)
			return "";
		try
	    {
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException ex)
		{
			log.exception(ex, "Agent[%s]:  addDefaultTopic - EXCEPTION drive name",userName);
			return "";
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance( ).getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if( odbcAccess == null ) {
			return "";
		}
		try {
			// A manualIssue value takes precedence over autoIssue. The LEFT JOIN still returns a
			// row, with a NULL clusterId, for an item without tags.
			String lvQuery = "SELECT if(socialitemstags.manualIssue is not null,socialitemstags.manualIssue,socialitemstags.autoIssue ) as clusterId " +
					" from socialitems LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id WHERE id = ?";
			log.debug ("Agent[%s]:  getClusterName query [%s] ",userName,lvQuery );
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, itemId);
			ResultSet r = odbcAccess.Select();
			if( !r.next() )
				return "";
			// getLong reads SQL NULL as 0, so untagged items fall into the <= 0 check and return
			// "".
			Long cluserId = r.getLong("clusterId");
			if( cluserId <= 0 )
				return "";
			lvQuery = "SELECT  name from clusters WHERE id = ?";
			// The second query reuses the same connection by preparing a new statement on it.
			odbcAccess.CreatePrepareStatement(lvQuery);
			odbcAccess.SetField(1, cluserId);
			 r = odbcAccess.Select();
			if( !r.next() )
				return "";
			return r.getString("name");
				
		} catch (Exception e) {
			log.exception(e, "Agent[%s]:  getClusterName - EXCEPTION",userName);
			return "";
		} finally {
			odbcAccess.Disconnect();
		}
	}
}
