/*
 * Loads a tenant's social interaction items from the database and turns each row into an
 * Interaction. The lookups by author, by item id and by a list of ids run initialQuery with extra
 * conditions, map the rows with createNextItemFromResultSet, and then pass the list to
 * completeSearch. completeSearch attaches author accounts, rules, replies, next best actions,
 * knowledge items, attributes and conversation names through further queries. Lists of ids move
 * between methods as quoted, comma-separated strings built by quoteId and split again by
 * splitIdList, so each id is bound as its own prepared-statement parameter. Each query opens its
 * own tenant connection, reads all rows before disconnecting in finally, and reports failures as
 * null rather than throwing.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.data.ItemReply;
import com.sococare.data.NextBestAction;
import com.sococare.data.Rule;
import com.sococare.data.TelligentKnowledge;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InteractionSearch
{

 /**
  * Shared SELECT over socialitems, with left joins to the data, attachment, tag, user, topic,
  * author and chat tables. Its only placeholder is tenantId, so every caller binds the tenant at
  * index 1 and appends conditions that start with " AND ". author.spamScore is aliased to
  * authorSpamScore so that reading "spamScore" by name gets the socialitemstags column.
  */
 private static String initialQuery = 
  "SELECT socialitems.id,socialitems.source,socialitems.tenantId,socialitems.profileId,socialitems.socialItemId,url,title,publicationId, socialitems.authorAccount, datePublished,mediatype,socialitems.author,socialitems.relevancy, startTime, workedById, dispositionId , wasResponded, NLUTask, NLUTime, rulesTask, rulesTime,NBATask,topics.topicName,socialitems.topicThreadId,socialitems.assignedTime,NBATime,socialitemsdata.fullData,  socialitems.personId,socialitems.authorId, socialitemstags.manualSentiment, socialitemstags.manualSpam, socialitemstags.spamScore, socialitemstags.sentimentScore,socialitemstags.manualIssue,socialitemstags.autoIssue,socialitemstags.autoTopic,users.fname,users.lname,socialitems.lang,socialitems.linkURL,socialitems.linkCaption, socialitems.iconURL,socialitems.likeCount,socialitems.pictureURL, socialitems.description,socialitems.place,socialitems.videoURL, socialitems.parentId, chatitems.wasTerminated, chatitems.usernames, author.name, author.firstname, author.middleName, author.lastName, author.email,author.influenceScore, author.spamScore as authorSpamScore,author.enterpriseScore,author.gender,author.birthday,author.timezone,author.locale, author.locationName,author.bio,socialitems.resDate,socialitemsdata.telligentContainerId, socialitemsdata.replydata, attachments "
+" FROM socialitems "
+"LEFT JOIN socialitemsdata ON socialitems.Id = socialitemsdata.Id "
+" LEFT JOIN facebookattachments ON socialitems.Id = facebookattachments.Id "
+" LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id"
+" LEFT JOIN users ON users.id = socialitems.workedById "
+" LEFT JOIN topics on topics.topicId = socialitems.topicThreadId "
+" LEFT JOIN author on socialitems.personId = author.id "
+" LEFT JOIN chatitems ON socialitems.Id = chatitems.Id "
+" WHERE socialitems.tenantId = ? ";
 

  /**
   * Copies the current row of r into a new Interaction, along with an Author built from the joined
   * author columns. It does not move the cursor, so callers must call r.next() first. Any
   * exception thrown outside the three inner try blocks, such as a null topicThreadId at the
   * compareToIgnoreCase call, makes the whole row come back as null. Callers skip null rows.
   */
  private static Interaction createNextItemFromResultSet(ResultSet r, boolean isFIFO)
  {
	 LoggerI log = Log5jImp.getInstance();
	
	 try
	 {
		 log.debug("InteractionSearch::createNextItemFromResultSet 2.0");
		 Interaction lvItem = new Interaction();
		 
		 // The item stores a LIFO flag, so the FIFO argument is inverted: passing false yields a
		 // LIFO item.
		 lvItem.setLIFO(!isFIFO);
		 lvItem.setId(r.getString("id"));
		 lvItem.setTenantId(r.getString("tenantId"));
		 lvItem.setProfileId(r.getString("profileId"));
		 lvItem.setSocialItemId(r.getString("socialItemId"));
		 lvItem.setSource(r.getString("source"));
		 lvItem.setUrl(r.getString("url"));
		 lvItem.setTitle(r.getString("title"));
		 lvItem.setPublicationId(r.getString("publicationId"));
		 lvItem.setAuthorAccount(r.getString("authorAccount"));
		 lvItem.setDatePublished(r.getString("datePublished"));
		 lvItem.setMediatype(r.getInt("mediatype"));
		 // influenceScore comes from the left-joined author table. When no author row matches,
		 // JDBC getDouble returns 0 for the SQL NULL.
		 lvItem.setInfluenceScore(r.getDouble("influenceScore"));
		 lvItem.setRelevancy(r.getDouble("relevancy"));
		 lvItem.setStartTime(r.getLong("startTime"));
		 lvItem.setWorkedById(r.getLong("workedById"));
		 lvItem.setDispositionId(r.getString("dispositionId"));
		 lvItem.setWasResponded(r.getLong("wasResponded"));
		 // Media types 1000 and 1010 take their data from the chat columns. Every other type other
		 // than 2000 stores fullData unchanged.
		 if ( lvItem.getMediatype() == 1000 || lvItem.getMediatype() == 1010  )
		 {
			 // fullData is wrapped in square brackets, so "abc" becomes "[abc]".
			 lvItem.setItemStartData("[" + r.getString("fullData") + "]");
			 lvItem.setChatCustomFieldsString(r.getString("replyData"));
			 lvItem.setChatTerminated(r.getInt("wasTerminated"));
		 	 lvItem.setUsernames(r.getString("usernames"));
		 }
		 else
		 if ( lvItem.getMediatype() == 2000  )
		 {
		   // protect against javascript injection
		   String protectAgainstJavaScript = r.getString("fullData").replaceAll("(?i)<script", "<!--<script");
		   // After opening script tags are prefixed with "<!--", each closing script tag,
		   // including any spaces before ">", becomes "</script>-->". The script body therefore
		   // sits inside an HTML comment.
		   protectAgainstJavaScript = protectAgainstJavaScript.replaceAll("(?i)</script\\s*>", "</script>-->");
		   // Renames inline event attributes when they follow whitespace, a slash or a quote. For
		   // example, <img onerror=x> becomes <img data-onerror=x>, and the case of "on" is
		   // ignored.
		   protectAgainstJavaScript = protectAgainstJavaScript.replaceAll("(?i)([\\s/\"'])on(\\w+\\s*=)", "$1data-on$2");
		   lvItem.setItemStartData(protectAgainstJavaScript);
		 }
		 else
			 lvItem.setItemStartData(r.getString("fullData"));

		 lvItem.setNLUTask(r.getInt("NLUTask"));
		 lvItem.setNLUTime(r.getLong("NLUTime"));

		 lvItem.setRulesTask(r.getInt("rulesTask"));
		 lvItem.setRulesTime(r.getLong("rulesTime"));

		 lvItem.setNBATask(r.getInt("NBATask"));
		 lvItem.setNBATime(r.getLong("NBATime"));

		 lvItem.setLang(r.getString("lang"));
		 lvItem.setLinkURL(r.getString("linkURL"));
		 lvItem.setLinkCaption(r.getString("linkCaption"));
		 lvItem.setIconURL(r.getString("iconURL"));
		 lvItem.setLikeCount(r.getLong("likeCount"));

		 lvItem.setPictureURL(r.getString("pictureURL"));
		 lvItem.setDescription(r.getString("description"));
		 lvItem.setPlace(r.getString("place"));
		 lvItem.setVideoURL(r.getString("videoURL"));
		 lvItem.setParentId(r.getString("parentId"));
		 lvItem.setTelligentId(r.getString("telligentContainerId"));

		 lvItem.setItemResponseData(r.getString("resDate"));

		 String lvTopicThreadId = r.getString("topicThreadId");
		 // Topic thread id "1000" is shown as "Unassigned" instead of the joined topic name. A
		 // null id throws here, and the outer catch then returns null for the row.
		 if ( lvTopicThreadId.compareToIgnoreCase("1000") == 0 )
		 {
			 lvItem.setTopicThreadId(lvTopicThreadId);
			 lvItem.setTopic("Unassigned");
		 }
		 else
		 {
			 lvItem.setTopicThreadId(lvTopicThreadId);
			 lvItem.setTopic(r.getString("topicName"));
		 }

		 lvItem.setAssignedTime(r.getLong("assignedTime"));
 		 lvItem.setPersonId(r.getString("personId"));
 		 // Plain string concatenation is used, so an item with no joined user gets "null null".
 		 lvItem.setLockByName(r.getString("fname") + " " + r.getString("lname"));

		 try
		 {
			 // A manual sentiment overrides the computed score. A null value or the literal text
			 // "null" falls back to sentimentScore, "0.7" gives 0.7, and text that cannot be
			 // parsed gives 0.0 through the catch.
			 String lvTMP = r.getString("manualSentiment");
			 Double lvSentiment = 0.0;
			 if ( lvTMP == null || lvTMP.equalsIgnoreCase("null") )
				 lvSentiment = r.getDouble("sentimentScore");
			 else
				 lvSentiment = Double.parseDouble(lvTMP);

			 lvItem.setSentiment(lvSentiment);
		 }
		 catch(Exception e)
		 {
			 lvItem.setSentiment(0.0);
		 }

		 try
		 {
			 // Follows the same override rule as sentiment: manualSpam wins when it is present and
			 // numeric, otherwise spamScore is used, and a parse failure gives 0.
			 String lvTMP = r.getString("manualSpam");
			 Double lvSpam = 0.0;
			 if ( lvTMP == null || lvTMP.equalsIgnoreCase("null") )
				 lvSpam = r.getDouble("spamScore");
			 else
				 lvSpam = Double.parseDouble(lvTMP);
			 lvItem.setSpam(lvSpam);
	        }
		 catch(Exception e)
	     {
			 lvItem.setSpam(0.);
	     }

		 try
		 {
			 // A manual issue overrides autoIssue as the cluster id. A parse failure gives -1.
			 String lvTMP = r.getString("manualIssue");
			 Long lvClusterId = -1L;
			 if ( lvTMP == null || lvTMP.equalsIgnoreCase("null") )
				 lvClusterId = r.getLong("autoIssue");
			 else
				 lvClusterId = Long.parseLong(lvTMP);
			 lvItem.setCluserId(lvClusterId);
		 }
		 catch(Exception e)
		 {
			 lvItem.setCluserId(-1L);
		 }

		 lvItem.setPersonId(r.getString("personId"));
		 lvItem.setAutoTopic(r.getLong("autoTopic") );

         String lvNewPersonId = r.getString("personId");
		 // The personId set earlier is replaced here. A value that is null, the text "null", or
		 // shorter than 32 characters is swapped for a random 36-character UUID, so every item
		 // ends up with a non-null person id. completeSearch groups items by that id.
		 if ( lvNewPersonId == null || lvNewPersonId.equalsIgnoreCase("null") || lvNewPersonId.length() < 32  )
			 lvNewPersonId = UUID.randomUUID().toString();

			 lvItem.setPersonId(lvNewPersonId);

		 
			 // Only logs when attachments are present. The raw value is stored either way.
			 if ( r.getString("attachments") != null )
			 {
			  log.debug("InteractionSearch:: FOUND ATTACHMENTS");
			 }
			lvItem.setAttachments( r.getString("attachments"));
			 
			// set the author
			Author lvAuthor = new Author();
			
			// The Author shares the final person id, including a generated UUID, so it matches the
			// item's getPersonId().
			lvAuthor.setId(lvNewPersonId);
			lvAuthor.setName(r.getString("name"));
			lvAuthor.setFname(r.getString("firstname"));
			lvAuthor.setMname(r.getString("middleName"));
			lvAuthor.setLname(r.getString("lastName"));
			lvAuthor.setEmail(r.getString("email"));
			lvAuthor.setInfluenceScore(r.getDouble("influenceScore"));
			lvAuthor.setSpamScore(r.getInt("authorSpamScore"));
			lvAuthor.setEnterpriseScore( r.getInt("enterpriseScore")  );
			lvAuthor.setGender(r.getInt("gender"));
			lvAuthor.setBirthDate(r.getLong("birthday"));
			lvAuthor.setTimezone(r.getString("timezone"));
			lvAuthor.setLocale(r.getString("locale"));
			lvAuthor.setLocationName(r.getString("locationName"));
			lvAuthor.setBio(r.getString("bio"));
			// The item's author field holds only the display name from author.name, while
			// setmAuthor holds the full Author object.
			lvItem.setAuthor(lvAuthor.getName());
			lvItem.setmAuthor(lvAuthor);
		 
		 
		 return(lvItem);
	 }
	 catch(Exception e)
	 {
		 // Any failure reading the row is swallowed here and reported to the caller only as null.
		 return (null);
	 }

  }

  /**
   * Builds an Interaction from the arguments without touching the database, so no rules, replies
   * or accounts are attached. Processing state is zeroed, sentiment and spam are 0.0, the cluster
   * id is -1, autoTopic is 0, and publicationId and telligentId are empty strings. The author
   * object is stored as given.
   */
  public static Interaction createSocialItemFromParameters(
		  String itemId, 
		  boolean isFIFO,
		  String tenantId,
		  String profileId,
		  String socialItemId,
		  String source,
		  String URL ,
		  String title,
		  String authorAccount,
		  String datePublished,
		  int mediaType,
		  double influenceScore,
		  double priority,
		  long startTime,
		  long workedById,
		  String dispositionId,
		  long wasResponded,
          String fullData,
		  String lang,
		  String linkURL,
		  String linkCaption,
		  String iconURL,
		  Long likeCount,
		  String pictureURL,
		  String description,
		  String place,
		  String videoURL,
		  String parentId,
		  String resDate,
		  String topicThreadId,
		  String topicName,
		  Long assignedTime,
	      String  personId,
	      String setLockByName,
	      Author author
		)
  {
	 
	 try
	 {
		 Interaction lvItem = new Interaction();
		 // Inverts the flag the same way createNextItemFromResultSet does: isFIFO true gives a
		 // non-LIFO item.
		 lvItem.setLIFO(!isFIFO);
		 lvItem.setId(itemId);
		 lvItem.setTenantId(tenantId);
		 lvItem.setProfileId(profileId);
		 lvItem.setSocialItemId(socialItemId);
		 lvItem.setSource(source);
		 lvItem.setUrl(URL);
		 lvItem.setTitle(title);
		 lvItem.setPublicationId("");
		 lvItem.setAuthorAccount(authorAccount);
		 lvItem.setDatePublished(datePublished);
		 lvItem.setMediatype(mediaType);
		 lvItem.setInfluenceScore(influenceScore);
		 lvItem.setRelevancy(priority);
		 lvItem.setStartTime(startTime);
		 lvItem.setWorkedById(workedById);
		 lvItem.setDispositionId(dispositionId);
		 lvItem.setWasResponded(wasResponded);
         lvItem.setItemStartData(fullData);
        
         // NLU, rules and NBA task and time fields all start at 0.
         lvItem.setNLUTask(0);
		 lvItem.setNLUTime(0L);

		 lvItem.setRulesTask(0);
		 lvItem.setRulesTime(0L);

         lvItem.setNBATask(0);
		 lvItem.setNBATime(0L);

		 lvItem.setLang(lang);
		 lvItem.setLinkURL(linkURL);
		 lvItem.setLinkCaption(linkCaption);
		 lvItem.setIconURL(iconURL);
		 lvItem.setLikeCount(likeCount);

		 lvItem.setPictureURL(pictureURL);
		 lvItem.setDescription(description);
		 lvItem.setPlace(place);
		 lvItem.setVideoURL(videoURL);
		 lvItem.setParentId(parentId);
		 lvItem.setTelligentId("");

		 lvItem.setItemResponseData(resDate);

		
		 lvItem.setTopicThreadId(topicThreadId);
		 lvItem.setTopic(topicName);
		

		 lvItem.setAssignedTime(assignedTime);
		 lvItem.setPersonId(personId);
		 lvItem.setLockByName(setLockByName);

	
		
			 lvItem.setSentiment(0.0);
		 
	
		
			 lvItem.setSpam(0.0);
	     
	 

		 // -1 is the same "no cluster" value that createNextItemFromResultSet uses when parsing
		 // fails.
		 lvItem.setCluserId(-1L);
		
		 lvItem.setAutoTopic(0L);
		 
		 // set the author
		 lvItem.setmAuthor(author);
			
		 return(lvItem);
	 }
	 catch(Exception e)
	 {
		 return (null);
	 }

  }


  /**
   * Returns up to 200 of a person's items for the tenant, newest by datePublished first, enriched
   * by completeSearch. An optional topic thread restricts the results. It returns null when the
   * driver or connection is unavailable, when no rows match (completeSearch returns null for an
   * empty list), or on any exception.
   */
  public static List<Interaction> getItemOfAuthor(
		  Long tenantId, 
		  String personId,
		  String topicThreadId
		)
  {
	
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getItemOfAuthor [%s]", personId);
	
	  try
	  {
				// Loads the MySQL JDBC driver class before asking for a connection. If the class
				// is missing, the method returns null before any connection exists.
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getItemOfAuthor - EXCEPTION drive name");
		 
		  return(null);
	  }
	 
	  // A null access object means no connection for this tenant. Returning before the try keeps
	  // the finally block from calling Disconnect on null.
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
		
				  return (null);
			  }
	  
	  try
	  {
		  boolean withTopic = false;
		  String lvTopicParam = " AND ";
		  // A topic id longer than 3 characters selects equality on that topic, so "12345" matches
		  // only that thread. Anything shorter, or null, becomes "topicThreadId >= ?" bound to
		  // -10.
		  if ( topicThreadId != null && topicThreadId.length() > 3 )
		  {
			      lvTopicParam = lvTopicParam + " topicThreadId = ?";
			      withTopic = true;
		  }
		  else
		  {
			  lvTopicParam = lvTopicParam + " topicThreadId >= ?";
		  }
		  
		     // Placeholder order is tenantId (from initialQuery), then personId, then the topic
		     // condition, and the SetField indexes must follow that order.
		     String lvQuery = initialQuery + " AND socialitems.personId = ? " + lvTopicParam + "  ORDER BY socialitems.datePublished DESC LIMIT 200" ; 
			 
		     odbcAccess.CreatePrepareStatement(lvQuery); 
		     odbcAccess.SetField(1, tenantId);
		     odbcAccess.SetField(2, personId);
		     if ( withTopic  )
		     {
		       odbcAccess.SetField(3, topicThreadId);
		     }
		     else
		     {
		    	 // With no usable topic, -10 is bound against ">= ?", so rows are not narrowed by
		    	 // topic at all.
		    	 odbcAccess.SetField(3, -10);
		     }
		     
		     
		     log.debug("InteractionSearch::getItemOfAuthor query [%s] ", lvQuery);
		     
		     // The rows are read fully inside this try, before finally disconnects.
		     ResultSet r = odbcAccess.Select();
			 
		
			
		     List<Interaction> lvOrderListOfItems = new LinkedList<Interaction>();
			 
				 while (r.next())
				 {
					
	
					 // false means these items are marked LIFO.
					 Interaction lvItem = createNextItemFromResultSet(r, false);
					 if ( lvItem != null )
					   lvOrderListOfItems.add(lvItem);
				 }  // end while
		  
			 
			 // completeSearch fills in the items in place and returns the same list, or null when
			 // the list was empty or an enrichment query failed.
			 lvOrderListOfItems = completeSearch(tenantId, lvOrderListOfItems);
			 if ( lvOrderListOfItems != null )
			    return(lvOrderListOfItems);
			 else
				 return(null);
	  }
	  catch(Exception e)
	  {
		  log.exception(e, "EXCEPTION:: InteractionSearch::getItemOfAuthor");
		  
		  return (null);
	  }
	  finally
	  {
		  
		   // Runs on every path after the connection was obtained, including the early returns and
		   // the catch.
		   odbcAccess.Disconnect();
	  }

  }


  /**
   * Loads a single item by its socialitems id and enriches it. It returns null if no row exists,
   * the row cannot be mapped, or any step fails.
   */
  public static Interaction getItem(
		  Long tenantId, 
		  String itemId
		)
  {
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getItem [%s]", itemId);

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getItem - EXCEPTION drive name");
		 
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
		
				  return (null);
			  }
	  
	  try
	  {
		     // Binding order: the tenant at 1 and the item id at 2. The tenant condition keeps an
		     // id from another tenant from matching.
		     String lvQuery = initialQuery + " AND  socialitems.Id = ?"; 
			 
		     odbcAccess.CreatePrepareStatement(lvQuery); 
		     odbcAccess.SetField(1, tenantId);
		     odbcAccess.SetField(2, itemId);

		     
		     log.debug("InteractionSearch::getItem query [%s] ", lvQuery);
		     
		     ResultSet r = odbcAccess.Select();
			 
		
			
		     List<Interaction> lvOrderListOfItems = new LinkedList<Interaction>();
			 
				 // Only the first row is read, since at most one row is expected for a given id.
				 if (r.next())
				 {
					
	
					 Interaction lvItem = createNextItemFromResultSet(r, false);
					 if ( lvItem != null )
					   lvOrderListOfItems.add(lvItem);
				 }
				 else
				 {
					 log.debug("NO ITEM RETURNED");
				 }
				 
		  
			 
			 lvOrderListOfItems = completeSearch(tenantId, lvOrderListOfItems);
			 // completeSearch returns null for an empty list, so a non-null result has at least
			 // one element and get(0) cannot fail.
			 if ( lvOrderListOfItems != null )
			    return(lvOrderListOfItems.get(0));
			 else
				 return(null);
	  }
	  catch(Exception e)
	  {
		  log.exception(e, "EXCEPTION:: InteractionSearch::getItem");
		  
		  return (null);
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }
  
  /**
   * Finds an item by the network's social item id and profile. It uses the write connection and
   * does not call completeSearch, so rules, replies, accounts and topics are not attached.
   */
  public static Interaction getItemFromSocialItemId(
		  Long tenantId, 
		  String socialItemsId,
		  Long profileId
		)
  {
	
	
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getItemFromSocialItemId [%s]", socialItemsId);

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getItemFromSocialItemId - EXCEPTION drive name");
		 
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
		
				  return (null);
			  }
	  
	  try
	  {
		     // Binding order: the tenant at 1, socialItemId at 2 and profileId at 3.
		     String lvQuery = initialQuery + " AND  socialitems.socialItemId = ? AND profileId = ?"; 
		     
		     odbcAccess.CreatePrepareStatement(lvQuery); 
		     odbcAccess.SetField(1, tenantId);
		     odbcAccess.SetField(2, socialItemsId);
		     odbcAccess.SetField(3, profileId);
		     
		     log.debug("InteractionSearch::getItemFromSocialItemId query [%s] ", lvQuery);
		     
		     ResultSet r = odbcAccess.Select();
			 
		
			
		     List<Interaction> lvOrderListOfItems = new LinkedList<Interaction>();
			 
				 if (r.next())
				 {
					
	
					 Interaction lvItem = createNextItemFromResultSet(r, false);
					 if ( lvItem != null )
					   lvOrderListOfItems.add(lvItem);
				 }
		  
			 // With no matching row, or an unmappable one, the list is empty. get(0) then throws
			 // IndexOutOfBoundsException, which the catch turns into null.
			 return(lvOrderListOfItems.get(0));
	  }
	  catch(Exception e)
	  {
		  log.exception(e, "EXCEPTION:: InteractionSearch::getItem");
		  
		  return (null);
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }
  
  /**
   * Loads several items in one query from a string list of ids, in the format that splitIdList
   * parses, and enriches them together. It returns null if nothing matches.
   */
  public static List<Interaction> getItemFromListOfItems(
		  Long tenantId, 
		  String listOfItems
		)
  {
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getItem [%s]", listOfItems);

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getItem - EXCEPTION drive name");
		 
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
		
				  return (null);
			  }
	  
	  try
	  {
		     // inList adds one "?" per id in listOfItems. An empty list gives "NULL", so the IN
		     // clause matches no rows.
		     String lvQuery = initialQuery + " AND  socialitems.Id in ( " + inList(listOfItems) + " )"; 
			 
		     odbcAccess.CreatePrepareStatement(lvQuery); 
		     odbcAccess.SetField(1, tenantId);
		     // The ids are bound from index 2, because index 1 is taken by tenantId from
		     // initialQuery.
		     bindIdList(odbcAccess, 2, listOfItems);
		    

		     
		     log.debug("InteractionSearch::getItem query [%s] ", lvQuery);
		     
		     ResultSet r = odbcAccess.Select();
			 
		
			
		     List<Interaction> lvOrderListOfItems = new LinkedList<Interaction>();
			 
				 while (r.next())
				 {
					
	
					 Interaction lvItem = createNextItemFromResultSet(r, false);
					 if ( lvItem != null )
					   lvOrderListOfItems.add(lvItem);
				 }  // end while
		  
			 
			 lvOrderListOfItems = completeSearch(tenantId, lvOrderListOfItems);
			 if ( lvOrderListOfItems != null )
			    return(lvOrderListOfItems);
			 else
				 return(null);
	  }
	  catch(Exception e)
	  {
		  log.exception(e, "EXCEPTION:: InteractionSearch::getItem");
		  
		  return (null);
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }

  
  
  /**
   * Wraps a value in single quotes, doubling backslashes and single quotes, so O'Brien becomes
   * 'O''Brien'. splitIdList undoes both escapes. A null value becomes the text 'null'.
   */
  private static String quoteId(String value)
  {
	  return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
  }

  /**
   * Splits a comma-separated list such as "('a','b''c', d)" into plain values, here [a, b'c, d].
   * One pair of outer parentheses is stripped. Inside quotes, a backslash takes the next character
   * literally and '' gives a single quote. Outside quotes, whitespace is dropped. Null or empty
   * input gives an empty list.
   */
  private static List<String> splitIdList(String listOfItems)
  {
	  List<String> lvValues = new ArrayList<String>();
	  if ( listOfItems == null )
		  return lvValues;
	  String lvText = listOfItems.trim();
	  // This strip lets the parenthesised output of getChatInteractions be parsed directly.
	  if ( lvText.startsWith("(") && lvText.endsWith(")") )
		  lvText = lvText.substring(1, lvText.length() - 1);
	  StringBuilder lvValue = new StringBuilder();
	  boolean inQuotes = false;
	  boolean wasQuoted = false;
	  for ( int i = 0; i < lvText.length(); i++ )
	  {
		  char c = lvText.charAt(i);
		  if ( inQuotes )
		  {
			  // A trailing backslash at the very end has no following character, so it falls
			  // through and is appended as itself.
			  if ( c == '\\' && i + 1 < lvText.length() )
				  lvValue.append(lvText.charAt(++i));
			  else if ( c == '\'' && i + 1 < lvText.length() && lvText.charAt(i + 1) == '\'' )
			  {
				  // A doubled quote inside quotes adds one quote and skips the second, so the
				  // string stays open.
				  lvValue.append(c);
				  i++;
			  }
			  else if ( c == '\'' )
				  inQuotes = false;
			  else
				  lvValue.append(c);
		  }
		  else if ( c == '\'' )
		  {
			  inQuotes = true;
			  wasQuoted = true;
		  }
		  else if ( c == ',' )
		  {
			  // Commas inside quotes never reach this branch, so they stay part of the value.
			  lvValues.add(lvValue.toString());
			  lvValue.setLength(0);
			  wasQuoted = false;
		  }
		  else if ( !Character.isWhitespace(c) )
			  lvValue.append(c);
	  }
	  // Keeps a trailing value, including an empty quoted one such as '' or one after a final
	  // comma. So "a," gives [a, ""], while "" gives [].
	  if ( lvValue.length() > 0 || wasQuoted || !lvValues.isEmpty() )
		  lvValues.add(lvValue.toString());
	  return lvValues;
  }

  /**
   * Returns one placeholder per id that splitIdList finds, joined by commas: three ids give
   * "?,?,?". It must be paired with bindIdList on the same string so the counts match.
   */
  private static String inList(String listOfItems)
  {
	  int lvCount = splitIdList(listOfItems).size();
	  // With zero ids, "IN ( NULL )" stays valid SQL and matches no rows, and bindIdList binds
	  // nothing.
	  if ( lvCount == 0 )
		  return "NULL";
	  StringBuilder lvMarks = new StringBuilder("?");
	  for ( int i = 1; i < lvCount; i++ )
		  lvMarks.append(",?");
	  return lvMarks.toString();
  }

  /**
   * Binds each id from splitIdList, in order, starting at firstIndex. It returns the next free
   * index, so a caller can bind more parameters after the list.
   */
  private static int bindIdList(ODBCAccess odbcAccess, int firstIndex, String listOfItems) throws Exception
  {
	  int lvIndex = firstIndex;
	  for ( String lvId : splitIdList(listOfItems) )
		  odbcAccess.SetField(lvIndex++, lvId);
	  return lvIndex;
  }

  /**
   * Enriches the given items in place and returns the same list. It builds quoted id lists and
   * lookup maps, attaches author accounts, rules, replies, next best actions and knowledge items
   * keyed by item id, then sets conversation names from clusters. A null map from getRules,
   * getNextBestActions or getTelligentKnowledgeBase throws at entrySet(), and the catch turns the
   * whole result into null.
   */
  private static List<Interaction> completeSearch(Long tenantId, List<Interaction> listItems)
  {
	  LoggerI log = Log5jImp.getInstance();
	  try
	  {
		 // A null or empty input gives null, which callers treat as "no items".
		 if ( listItems == null || listItems.size() <= 0 )
		  return(null);
		 
		// Each list starts with the sentinel '-100', so it is never empty. For two items the id
		// list becomes "'-100','id1','id2'", which splitIdList turns into three bound values.
		String   lvListOfAutoTopics = "'-100'";
		
		String   lvListOfItemsIds = "'-100'";
		
		String   lvListOfNewPersonIds = "'-100'";
		
		// key: item id,  value: item object
		Map<String, Interaction> lvItemsMap = new HashMap<String, Interaction>(); 
		
		// key: auto topic id, value: list of items with this topic id
		Map<Long, List<Interaction> > lvAutoTopicIdMap = new HashMap<Long, List<Interaction> > ();
		
		// key: author id, value: items for this author
		Map<String, List<Interaction> > lvAuthorIdMap = new HashMap<String, List<Interaction> > ();
		
		 for ( Interaction lvItem : listItems   ) 
		 {
			 // Ids are escaped with quoteId so that quotes inside an id survive the later split.
			 lvListOfItemsIds = lvListOfItemsIds + "," + quoteId(lvItem.getId());
			 lvItemsMap.put(lvItem.getId(),   lvItem);
			 Long autoTopic = lvItem.getAutoTopic();
			 // Only positive auto topics are collected. Each distinct topic is added once to the
			 // string list, and every item carrying that topic is added to its map entry.
			 if ( autoTopic > 0 )
			 {
				 log.debug( "FOUND:  autoTopic [%s]", autoTopic.toString());
				 List<Interaction> lvListAutoTopic = lvAutoTopicIdMap.get(autoTopic);
				if ( lvListAutoTopic == null )
				{
					lvListAutoTopic = new ArrayList<Interaction>();
					lvListAutoTopic.add(lvItem);
					log.debug( "FOUND:  autoTopic [%s] ad items[%s]", autoTopic.toString(), lvItem.getId());
					lvAutoTopicIdMap.put(autoTopic, lvListAutoTopic);
					lvListOfAutoTopics = lvListOfAutoTopics + ",'" + autoTopic + "'";
				}
				else
				{
					lvListAutoTopic.add(lvItem);
				}
			 }
			 
			 // Items are grouped by the final person id set in createNextItemFromResultSet. Each
			 // distinct id is added once to the person id list.
			 List<Interaction> lvListAuthorIdItems = lvAuthorIdMap.get(lvItem.getPersonId());
			 if ( lvListAuthorIdItems == null )
			 {
				 lvListAuthorIdItems = new LinkedList<Interaction>();
				 lvListAuthorIdItems.add(lvItem);
				 lvAuthorIdMap.put(lvItem.getPersonId(), lvListAuthorIdItems);
				 lvListOfNewPersonIds = lvListOfNewPersonIds + "," + quoteId(lvItem.getPersonId());
			 }
			 else
			 {
				 lvListAuthorIdItems.add(lvItem);
			 }
			 
			 // Item attributes are loaded with a separate call for each item inside this loop.
			 lvItem.setAttributes( Tenants.getItemAttributes(tenantId, lvItem.getId()));
		 }
		 
		 log.debug("InteractionSearch::completeSearch got [%d] items ", lvItemsMap.size());
		 
		 // get all the author data
		 Map<String, List<AuthorAccount>> lvMapOfAuthorAccounts = AuthorAccount.getAccounts("", tenantId, lvListOfNewPersonIds);
		 
		 // An account group is attached only to items whose person id matches its key. Groups with
		 // no matching items, or with null lists, are skipped.
		 for ( Map.Entry<String, List<AuthorAccount>> entry  : lvMapOfAuthorAccounts.entrySet())
		 {
			 String lvAccountsAuthorId = entry.getKey();
			 List<Interaction> lvListAuthorIdItems = lvAuthorIdMap.get(lvAccountsAuthorId);
			 if ( lvListAuthorIdItems == null )
				 continue;
			 
			 List<AuthorAccount> lvListAuthorAccounts = entry.getValue();
			 if ( lvListAuthorAccounts == null )
				 continue;
			 
			 for ( Interaction iItem :  lvListAuthorIdItems   )
			 {
				for ( AuthorAccount iAccount : lvListAuthorAccounts    )
				{
					String lvTmp = iAccount.getType();
					// Accounts with a null type or a type of "Unknown" (in any case) are not
					// attached.
					if ( lvTmp != null && lvTmp.compareToIgnoreCase("Unknown") != 0 )
					    iItem.addAuthorAccount(iAccount);
				}
			 }
			 
		 }
		 
		 ConcurrentHashMap<String, List<Rule>> lvListRulesForAllItems = getRules(tenantId, lvListOfItemsIds);
		 
		 // Rules are matched back to items through rule.getId(), which holds the itemId column.
		 // Rules for the sentinel '-100' find no item and are dropped.
		 for ( Map.Entry<String, List<Rule>> entry  : lvListRulesForAllItems.entrySet())
		 {
			List<Rule> lvListRules = entry.getValue();
			for ( Rule lvRule : lvListRules )
			{
				Interaction lvItem = lvItemsMap.get(lvRule.getId());
				if ( lvItem != null )
				  lvItem.AddRule(lvRule);
			}
		 }
		 
		 ConcurrentHashMap<String, List<ItemReply>> lvMapReplyItems = getReplyData(tenantId, lvListOfItemsIds);
		 // Unlike the rule, next-best-action and knowledge maps, a null reply map is skipped, so a
		 // failed reply query leaves the items without replies.
		 if ( lvMapReplyItems != null )
		 {
		   for ( Map.Entry<String, List<ItemReply>> entry  : lvMapReplyItems.entrySet())
		   {
			List<ItemReply> lvListReplies = entry.getValue();
			for ( ItemReply lvItemReply : lvListReplies )
			{
				Interaction lvItem = lvItemsMap.get(lvItemReply.getParentId());
				if ( lvItem != null )
				  lvItem.AddReply(lvItemReply);
			}
		   }
		 }
		 
		 ConcurrentHashMap<String, List<NextBestAction>> lvListNBAForAllItems = getNextBestActions(tenantId, lvListOfItemsIds);
		 
		 for ( Map.Entry<String, List<NextBestAction>> entry  : lvListNBAForAllItems.entrySet())
		 {
			List<NextBestAction> lvListNBA = entry.getValue();
			for ( NextBestAction lvNBA : lvListNBA )
			{
				Interaction lvItem = lvItemsMap.get(lvNBA.getId());
				if ( lvItem != null )
				  lvItem.AddNBA(lvNBA);
			}
		 }
		 
		 ConcurrentHashMap<String, List<TelligentKnowledge>> lvMapTelligentBase = getTelligentKnowledgeBase(tenantId, lvListOfItemsIds);
		 
		 for ( Map.Entry<String, List<TelligentKnowledge>> entry  : lvMapTelligentBase.entrySet())
		 {
			List<TelligentKnowledge> lvListTelligent = entry.getValue();
			for ( TelligentKnowledge lvTelligentItem : lvListTelligent )
			{
				Interaction lvItem = lvItemsMap.get(lvTelligentItem.getItemId());
				if ( lvItem != null )
				  lvItem.AddTelligent(lvTelligentItem);
			}
		 }
		 
		 log.debug("InteractionSearch::completeSearch Searching for topics [%s]", lvListOfAutoTopics);
		 // A null cluster map leaves every item without a conversation name. A topic id that has
		 // no cluster is skipped.
		 Map<Long, ClusterConversation>  lvMapClusters = ClustersManager.getClusters("", tenantId, lvListOfAutoTopics);
		 if ( lvMapClusters != null )
		 {
			 log.debug("InteractionSearch::completeSearch got Found conversation topics checking items [%s] [%d]",lvListOfAutoTopics,  lvAutoTopicIdMap.size() );
			 
			 for ( Map.Entry<Long, List<Interaction> > lvMapEntry  : lvAutoTopicIdMap.entrySet() )
			 {
				 Long lvTopicIdOfITems = lvMapEntry.getKey();
				 ClusterConversation lvClusterConversation = lvMapClusters.get(lvTopicIdOfITems);
				 if ( lvClusterConversation == null )
					 continue;
						 
				 for ( Interaction lvTopicItem : lvMapEntry.getValue() )
				 {
					 

					 lvTopicItem.setConversationName(lvClusterConversation.getCluserName());
					 lvTopicItem.setConversationWordCloud(lvClusterConversation.getCloud());
				 }
			 }
		 }
		  
		 // The same list that was passed in, now enriched in place.
		 return(listItems);
		 
	  }
	  catch(Exception e)
	  {
		 log.exception(e, "completeSearch::  EXCEPTION ");
		 // Any failure part way through returns null, even though some items may already be
		 // enriched.
		 return (null);
	  }
  }

  /**
   * Loads automated rules for the ids in listOfItems and groups them by itemId. It returns null if
   * the driver, connection or query fails, and an empty map if no rows match.
   */
  private static ConcurrentHashMap<String, List<Rule>> getRules(
		  Long tenantId, 
		  String listOfItems
		)
  {
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getRules getRules [%s]", listOfItems);

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getRules - EXCEPTION drive name");
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
		
				  return (null);
			  }
	  
	  try
	  {
		    // The IN clause takes only bound placeholders, one per id parsed from listOfItems, and
		    // bindIdList starts at 1 because there is no tenant parameter.
		    String lvQuery = "SELECT itemId,priority,posttag FROM automatedrules where itemId in ( " + inList(listOfItems) + " )" ;
		    log.debug("InteractionSearch::getRules query [%s] ", lvQuery);
		    
		    odbcAccess.CreatePrepareStatement(lvQuery); 
		    bindIdList(odbcAccess, 1, listOfItems);
		    ResultSet r = odbcAccess.Select();
		    
		    ConcurrentHashMap<String, List<Rule>> lvAccountIdMap = new ConcurrentHashMap<String, List<Rule>>();
		    
		    while (r.next())
		    {
		    	Rule lvRule = new Rule();
		    	 lvRule.setId(r.getString("itemId"));
		    	 lvRule.setPriority(r.getInt("priority"));
		    	 lvRule.setTag(r.getString("posttag"));
		    	 
		    	 // Rules are grouped into per-item lists, in the order the rows are read.
		    	 List<Rule> lvListRules = lvAccountIdMap.get(lvRule.getId());
		    	 if ( lvListRules == null )
		    	 {
		    		 lvListRules = new ArrayList<Rule>();
		    		 lvListRules.add(lvRule);
		    		 lvAccountIdMap.put(lvRule.getId(),lvListRules); 
		    	 }
		    	  else
		    		  lvListRules.add(lvRule);
		    }  // for while
		    
		    
		     return(lvAccountIdMap);
	  }
	  catch (Exception e)
	  {
		      log.exception( e, "InteractionSearch::getRules- EXCEPTION select");
			  return(null);  
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }
  
 
  /**
   * Loads the replies whose parentId is in listOfItems, together with the replying user's name,
   * grouped by parentId. It returns null on any failure.
   */
  private static ConcurrentHashMap<String, List<ItemReply>> getReplyData(
		  Long tenantId, 
		  String listOfItems
		)
  {
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getReplyData getReplyData [%s]", listOfItems);

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getReplyData - EXCEPTION drive name");
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
				 return (null);
			  }
	  
	  try
	  {
		    // This is an inner join, so replies whose userid has no row in users are not returned.
		    String lvQuery = 
		    		"SELECT socialitemsreplies.id,socialitemsreplies.parentId,socialitemsreplies.tenantId,socialitemsreplies.profileId,socialitemsreplies.replyTime,socialitemsreplies.userId,socialitemsreplies.replyText,users.fname,users.lname "
		      +"  FROM socialitemsreplies "
		      +  " JOIN users on users.id = socialitemsreplies.userid "+
		    	" WHERE socialitemsreplies.parentId in ( " + inList(listOfItems) + " )" ;
		    log.debug("InteractionSearch::getReplyData query [%s] ", lvQuery);
		    
		    odbcAccess.CreatePrepareStatement(lvQuery); 
		    bindIdList(odbcAccess, 1, listOfItems);
		    ResultSet r = odbcAccess.Select();
		    
		    ConcurrentHashMap<String, List<ItemReply>> lvAccountIdMap = new ConcurrentHashMap<String, List<ItemReply>>();
		    
		    while (r.next())
		    {
		    	 // As elsewhere, null name parts appear as the text "null".
		    	 String name = r.getString("fname") + " " + r.getString("lname");
		    	 ItemReply lvItemReply = new ItemReply(  r.getString("id"),  r.getString("parentId")  ,  r.getLong("profileId"),
		    			                       r.getLong("replyTime"),  r.getLong("userId"),  r.getString("replyText"), name);
		    	
		    	 
		    	 // Grouping by parentId matches the key that completeSearch uses to find the item
		    	 // each reply belongs to.
		    	 List<ItemReply> lvListReplies = lvAccountIdMap.get(lvItemReply.getParentId());
		    	 if ( lvListReplies == null )
		    	 {
		    		 lvListReplies = new ArrayList<ItemReply>();
		    		 lvListReplies.add(lvItemReply);
		    		 lvAccountIdMap.put(lvItemReply.getParentId(),lvListReplies); 
		    	 }
		    	  else
		    		  lvListReplies.add(lvItemReply);
		    }  // for while
		    
		    
		     return(lvAccountIdMap);
	  }
	  catch (Exception e)
	  {
		      log.exception( e, "InteractionSearch::getReplyData - EXCEPTION select");
			  return(null);  
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }
  
  
  /**
   * Loads the next best actions for the listed item ids, grouped by itemId. It returns null on
   * failure and an empty map if there are no rows.
   */
  private static ConcurrentHashMap<String, List<NextBestAction>> getNextBestActions(
		  long tenantId, 
		  String listOfItems
		)
  {
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getNextBestActions [%s]", listOfItems);

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getNextBestActions - EXCEPTION drive name");
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
				  return (null);
			  }
	  
	  try
	  {
		    // Each id is a separate bound value, and bindIdList numbers them from 1.
		    String lvQuery = "SELECT itemId,action FROM agentnextaction where itemId in ( " + inList(listOfItems) + " )" ;
		    log.debug("InteractionSearch::getNextBestActions query [%s] ", lvQuery);
		    
		    odbcAccess.CreatePrepareStatement(lvQuery); 
		    bindIdList(odbcAccess, 1, listOfItems);
		    ResultSet r = odbcAccess.Select();
		    
		    ConcurrentHashMap<String, List<NextBestAction>> lvAccountIdMap = new ConcurrentHashMap<String, List<NextBestAction>>();
		    
		    while (r.next())
		    {
		    	NextBestAction lvNextBestAction = new NextBestAction();
		    	lvNextBestAction.setId(r.getString("itemId"));
		    	lvNextBestAction.setAction(r.getString("action"));
		    	
		    	 List<NextBestAction> lvListNBA = lvAccountIdMap.get(lvNextBestAction.getId());
		    	 if ( lvListNBA == null )
		    	 {
		    		 lvListNBA = new ArrayList<NextBestAction>();
		    		 lvListNBA.add(lvNextBestAction);
		    		 lvAccountIdMap.put(lvNextBestAction.getId(),lvListNBA); 
		    	 }
		    	  else
		    		  lvListNBA.add(lvNextBestAction);
		    }  // for while
		    
		    
		     return(lvAccountIdMap);
	  }
	  catch (Exception e)
	  {
		      log.exception( e, "InteractionSearch::getNextBestActions - EXCEPTION select");
			  return(null);  
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }
  
  /**
   * Loads the active knowledge entries linked to the listed items through parentsococareid,
   * grouped by that id. It returns null on any failure.
   */
  private static ConcurrentHashMap<String, List<TelligentKnowledge>> getTelligentKnowledgeBase(
		  Long tenantId, 
		  String listOfItems
		)
  {
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("InteractionSearch::getTelligentKnowledgeBase [%s]", listOfItems);

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "InteractionSearch::getTelligentKnowledgeBase - EXCEPTION drive name");
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
				  return (null);
			  }
	  
	  try
	  {
		  
		  // The "active = ?" placeholder comes after all the id placeholders. ORDER BY priority
		  // means each item's list is built in ascending priority.
		  String   lvQuery = "SELECT title,insiteitemurl,parentsococareid,contenttype"
			      +" FROM telligentknowledgeitems"
			      + " WHERE  parentsococareid in ( " + inList(listOfItems) + " ) AND active = ?  ORDER BY priority ASC" ;

		    log.debug("InteractionSearch::getTelligentKnowledgeBase query [%s] ", lvQuery);
		    
		    odbcAccess.CreatePrepareStatement(lvQuery); 
		    // bindIdList returns the next free index, and the "Y" for active is bound there. For
		    // three ids, the ids fill 1 to 3 and "Y" goes to 4.
		    odbcAccess.SetField(bindIdList(odbcAccess, 1, listOfItems), "Y");
		    
		    ResultSet r = odbcAccess.Select();
		    
		    ConcurrentHashMap<String, List<TelligentKnowledge>> lvAccountIdMap = new ConcurrentHashMap<String, List<TelligentKnowledge>>();
		    
		    while (r.next())
		    {
		    	 TelligentKnowledge telligentKnowledge = new  TelligentKnowledge(
		    			                     r.getString("parentsococareid"), r.getString("title"), r.getString("insiteitemurl"), r.getString("contenttype"));
		    	
		    	 // Rows are appended as they arrive, so the priority order from the query is kept
		    	 // within each item's list.
		    	 List<TelligentKnowledge> listOfTelligent = lvAccountIdMap.get(telligentKnowledge.getItemId());
		    	 if ( listOfTelligent == null )
		    	 {
		    		 listOfTelligent = new ArrayList<TelligentKnowledge>();
		    		 listOfTelligent.add(telligentKnowledge);
		    		 lvAccountIdMap.put(telligentKnowledge.getItemId() , listOfTelligent); 
		    	 }
		    	  else
		    		  listOfTelligent.add(telligentKnowledge);
		    }  // for while
		    
		    
		     return(lvAccountIdMap);
	  }
	  catch (Exception e)
	  {
		      log.exception( e, "InteractionSearch::getTelligentKnowledgeBase - EXCEPTION select");
			  return(null);  
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }
  
  /**
   * Returns the chat ids that have status 0 for this tenant and user, as a parenthesised quoted
   * list. The list always begins with 'notused', so with no rows the result is "('notused')". It
   * returns null on failure.
   */
  public static String getChatInteractions(
		  Long tenantId, 
		  Long userId
		)
  {
	  LoggerI log = Log5jImp.getInstance();
	  log.debug("getChatInteractions:: tenantId [%s]  userId [%s]", tenantId.toString(), userId.toString());

	  try
	  {
				Class.forName("com.mysql.jdbc.Driver");
	  }
	  catch(ClassNotFoundException e)
	  {
		  log.exception(e, "getChatInteractions - EXCEPTION drive name");
		  return(null);
	  }
	 
	  ODBCAccess odbcAccess =TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
	   
			  if ( odbcAccess == null )
			  {
		
				  return (null);
			  }
	  
	  try
	  {
		     // Binding order: tenantId at 1 and userId at 2.
		     String   lvQuery = "SELECT chatId FROM agentchatinteractions WHERE tenantId = ?  AND userId = ? AND statusId = 0 " ;
		   
		     odbcAccess.CreatePrepareStatement(lvQuery); 
		     odbcAccess.SetField(1, tenantId);
		     odbcAccess.SetField(2, userId);
		     
		     ResultSet r = odbcAccess.Select();
		    
		     // The leading 'notused' entry keeps the list from ever being empty. splitIdList reads
		     // it as a normal value.
		     String lvResults = "('notused'";
		    
		     while(r.next())
		     {
		    	 
		    	 // quoteId escapes each id, so "c1" and "c2" give "('notused','c1','c2')" once the
		    	 // closing parenthesis is added.
		    	 lvResults = lvResults + "," + quoteId(r.getString("chatId"));
		     }
		     
		     lvResults = lvResults + ")";
		    
		     return (lvResults);
		    
	  }
	  catch (Exception e)
	  {
		      log.exception( e, "getChatInteractions - EXCEPTION select");
			  return(null);  
	  }
	  finally
	  {
		  
		   odbcAccess.Disconnect();
	  }

  }

 


}
