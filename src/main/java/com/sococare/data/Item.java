/*
 * Holds one work item in memory, writes a new one to the database and renders it as JSON for the
 * agent lists. Callers fill the fields through the setters. They then either pass the item to
 * saveItem, which inserts a socialitems row and, only if that insert reports a row, the matching
 * socialitemsdata row over one write connection, or call toJSON, which copies the fields and the
 * attached accounts, rules, replies, next best actions and knowledge entries into one object.
 * Ordering uses datePublished and the LIFO flag, while equality and hashing use the id alone. Some
 * fields go one way only: itemContentData and replyData are stored but not rendered, while
 * itemStartData, the chat fields and the attached lists are rendered but not stored.
 */
package com.sococare.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One work item as the agent lists carry it: a socialitems row with its socialitemsdata,
 * socialitemstags, chatitems, author, locking agent and topic. mediatype below 1000 = social post,
 * 1000 = customer chat, 1010 = agent-to-agent chat, 2000 = email. Times are epoch seconds.
 * Items sort by datePublished, newest first when LIFO, and are equal when their ids are.
 */
public class Item implements Comparable<Item>
{
	/**
	 * Read only by compareTo on the item it is called on, so a list mixing items with different
	 * flags sorts by whichever flag the compared receiver holds. It is true by default, so items
	 * sort newest first unless setLIFO(false) is called.
	 */
	private boolean LIFO = true;
	private String id;
	private String tenantId;
	private String profileId;
	private String socialItemId;
	private String source;
	private String url;
	private String title;
	private String publicationId;
	private String authorAccount;
	private long datePublished;
	private int mediatype;
	private double influenceScore;
	private double relevancy;
	private long startTime;
	private long workedById;
	private String dispositionId;
	private long wasResponded;
	/**
	 * itemStartData appears in toJSON but saveItem does not write it. The next field,
	 * itemContentData, is the reverse: it is saved as socialitemsdata.fulldata and never rendered.
	 */
	private String itemStartData;
	private String itemContentData;
	private JSONArray chatCustomFields;
	/**
	 * Saved as socialitemsdata.replydata, written as an empty string when null;
	 * setChatCustomFieldsString also fills it with the raw text it receives.
	 */
	private String replyData;
	private int chatTerminated;
	private String usernames;
	private int NLUTask;
	private long NLUTime;
	private int rulesTask;
	private long rulesTime;
	private int NBATask;
	private long NBATime;
	private String lang;
	private String linkURL;
	private String linkCaption;
	private String iconURL;
	private long likeCount;
	private String pictureURL;
	private String description;
	private String place;
	private String videoURL;
	private String parentId;
	private String telligentId;
	/**
	 * Numeric text that getResDate parses on every call; null or empty means 0.
	 */
	private String itemResponseData;
	private String topicThreadId;
	private String topic;
	private long assignedTime;
	private String personId;
	private String lockByName;
	private double sentiment;
	private double spam;
	/**
	 * Stays -1 until setCluserId is called, and is rendered under the key clusterId.
	 */
	private long cluserId = -1;
	private String author;
	private Author mAuthor;
	private JSONArray attributes;
	private String attachments;
	private String conversationName;
	private JSONArray conversationWordCloud;
	/**
	 * Each attached list starts empty and non-null, so toJSON always emits an array, possibly
	 * empty, and the add methods need no null check.
	 */
	private List<AuthorAccount> authorAccounts = new LinkedList<AuthorAccount>();
	private List<Rule> rules = new LinkedList<Rule>();
	private List<ItemReply> replies = new LinkedList<ItemReply>();
	private List<NextBestAction> nextBestActions = new LinkedList<NextBestAction>();
	private List<TelligentKnowledge> telligentKnowledge = new LinkedList<TelligentKnowledge>();

	public Item()
	{
	}

	/**
	 * Inserts a new item: the socialitems row, then its socialitemsdata row (fulldata =
	 * itemContentData, replydata = replyData). Authors and chatitems rows are saved elsewhere.
	 */
	public static boolean saveItem(Item item)
	{
		LoggerI log = Log5jImp.getInstance();
		if (item == null)
			return false;

		// Parsed before the try block, so a null or non-numeric tenantId or profileId throws
		// NumberFormatException to the caller instead of returning false; no connection has been
		// taken at that point.
		Long lvTenantId = Long.parseLong(item.tenantId);
		Long lvProfileId = Long.parseLong(item.profileId);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
		{
			log.error("ERROR:: Item::saveItem Error Connecting to the Database");
			return false;
		}

		try
		{
			// 45 columns and 45 placeholders, in rows of 12, 12, 12 and 9. Adding a column means
			// adding a placeholder and shifting every later SetField index by one.
			String insert = "INSERT INTO socialitems ( "
					+ "id, tenantId, profileId, socialItemId, url, title, publicationId"
					+ ", authorAccount, datePublished, mediatype, author"
					+ ", influenceScore, relevancy, startTime, workedById, dispositionId, wasResponded, resDate"
					+ ", gotAuthor, NLUTask, NLUTime, rulesTask, rulesTime, NBATask, NBATime"
					+ ", assignedTime, source, authorId, sentiment, dispositionTime, personId, topicThreadId"
					+ ", lang, pictureURL, linkURL, linkCaption, iconURL, likeCount, description, place"
					+ ", videoURL, parentId, retweet, favorite, contentid"
					+ " ) VALUES ("
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?"
					+ ")";
			odbcAccess.CreatePrepareStatement(insert);

			odbcAccess.SetField(1, item.id);
			odbcAccess.SetField(2, lvTenantId);
			odbcAccess.SetField(3, lvProfileId);
			odbcAccess.SetField(4, item.socialItemId);
			odbcAccess.SetField(5, item.url);
			odbcAccess.SetField(6, item.title);
			odbcAccess.SetField(7, item.publicationId);
			odbcAccess.SetField(8, item.authorAccount);
			odbcAccess.SetField(9, item.datePublished);
			odbcAccess.SetField(10, item.mediatype);
			odbcAccess.SetField(11, item.author);
			// Scores are stored as int and truncated toward zero: an influenceScore of 7.9 is
			// written as 7, and a sentiment of -0.6 as 0. The same cast applies to relevancy.
			odbcAccess.SetField(12, (int) item.influenceScore);
			odbcAccess.SetField(13, (int) item.relevancy);
			odbcAccess.SetField(14, item.startTime);
			odbcAccess.SetField(15, item.workedById);
			odbcAccess.SetField(16, item.dispositionId);
			odbcAccess.SetField(17, item.wasResponded);
			// getResDate parses itemResponseData here. Non-numeric text throws, and the catch logs
			// it before the method returns false.
			odbcAccess.SetField(18, item.getResDate());
			// gotAuthor
			odbcAccess.SetField(19, 0);
			odbcAccess.SetField(20, item.NLUTask);
			odbcAccess.SetField(21, item.NLUTime);
			odbcAccess.SetField(22, item.rulesTask);
			odbcAccess.SetField(23, item.rulesTime);
			odbcAccess.SetField(24, item.NBATask);
			odbcAccess.SetField(25, item.NBATime);
			odbcAccess.SetField(26, item.assignedTime);
			odbcAccess.SetField(27, item.source);
			// authorId: the person the item belongs to
			odbcAccess.SetField(28, item.personId);
			odbcAccess.SetField(29, (int) item.sentiment);
			// dispositionTime
			odbcAccess.SetField(30, 0);
			// The same personId also fills the personId column, so authorId and personId start out
			// equal.
			odbcAccess.SetField(31, item.personId);
			odbcAccess.SetField(32, item.topicThreadId);
			odbcAccess.SetField(33, item.lang);
			odbcAccess.SetField(34, item.pictureURL);
			odbcAccess.SetField(35, item.linkURL);
			odbcAccess.SetField(36, item.linkCaption);
			odbcAccess.SetField(37, item.iconURL);
			odbcAccess.SetField(38, item.likeCount);
			odbcAccess.SetField(39, item.description);
			odbcAccess.SetField(40, item.place);
			odbcAccess.SetField(41, item.videoURL);
			odbcAccess.SetField(42, item.parentId);
			// retweet, favorite, contentid
			odbcAccess.SetField(43, 0);
			odbcAccess.SetField(44, 0);
			odbcAccess.SetField(45, 0);

			int res = odbcAccess.InsertUpdate();
			// The data row is inserted only when the socialitems insert reported at least one row.
			// The result is then the count of this second insert, so true means both inserts
			// reported a row.
			if (res > 0)
			{
				odbcAccess.CreatePrepareStatement("INSERT INTO socialitemsdata ("
						+ "id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata"
						+ ", telligentKnowledged, telligentContainerId"
						+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
				odbcAccess.SetField(1, item.id);
				odbcAccess.SetField(2, lvTenantId);
				odbcAccess.SetField(3, item.socialItemId);
				odbcAccess.SetField(4, lvProfileId);
				odbcAccess.SetField(5, item.datePublished);
				odbcAccess.SetField(6, item.itemContentData);
				odbcAccess.SetField(7, item.replyData == null ? "" : item.replyData);
				// telligentKnowledged and telligentContainerId are written as fixed values, not
				// taken from the item.
				odbcAccess.SetField(8, "N");
				odbcAccess.SetField(9, -1);
				res = odbcAccess.InsertUpdate();
			}
			return (res > 0);
		}
		catch (Exception e)
		{
			log.exception(e, "EXCEPTION:: Item::saveItem item[%s]", item.id);
		}
		finally
		{
			// Runs on every path after the connection was obtained, including the returns inside
			// the try.
			odbcAccess.Disconnect();
		}
		return false;
	}

	/**
	 * socialitems.resDate (epoch seconds, 0 = not responded).
	 */
	protected long getResDate()
	{
		// Null or empty text yields 0. Any other text must be a base-10 long, so "42" gives 42,
		// and other text throws NumberFormatException to the caller, including toJSON.
		if (itemResponseData == null || itemResponseData.isEmpty())
			return 0;
		return Long.parseLong(itemResponseData);
	}

	/**
	 * Oldest first, or newest first when LIFO.
	 */
	@Override
	public int compareTo(Item other)
	{
		// Long.compare avoids the overflow a subtraction could hit. For dates 100 and 200 with
		// LIFO, compare(200, 100) is positive, so the item dated 100 sorts after the one dated
		// 200. Items with the same datePublished compare as 0 even when their ids differ, so a
		// sorted set or map keeps only one of them.
		if (LIFO)
			return Long.compare(other.datePublished, datePublished);
		return Long.compare(datePublished, other.datePublished);
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof Item))
			return false;
		// Equality uses id alone, and two items whose ids are both null are equal. hashCode
		// matches this by returning 0 for a null id.
		String lvOtherId = ((Item) other).id;
		return (id == null) ? lvOtherId == null : id.equals(lvOtherId);
	}

	@Override
	public int hashCode()
	{
		return (id == null) ? 0 : id.hashCode();
	}

	public JSONObject toJSON()
	{
		// org.json's put removes the key when the value is null, so unset string and JSONArray
		// fields are absent from the output rather than present as null. Numeric fields always
		// appear, as 0 when never set.
		JSONObject lvJSON = new JSONObject();
		lvJSON.put("id", id);
		lvJSON.put("tenantId", tenantId);
		lvJSON.put("profileId", profileId);
		lvJSON.put("socialItemId", socialItemId);
		lvJSON.put("source", source);
		lvJSON.put("url", url);
		lvJSON.put("title", title);
		lvJSON.put("publicationId", publicationId);
		lvJSON.put("authorAccount", authorAccount);
		lvJSON.put("datePublished", datePublished);
		lvJSON.put("mediatype", mediatype);
		lvJSON.put("influenceScore", influenceScore);
		lvJSON.put("relevancy", relevancy);
		lvJSON.put("startTime", startTime);
		lvJSON.put("workedById", workedById);
		lvJSON.put("dispositionId", dispositionId);
		lvJSON.put("wasResponded", wasResponded);
		lvJSON.put("itemStartData", itemStartData);
		lvJSON.put("chatCustomFields", chatCustomFields);
		lvJSON.put("chatTerminated", chatTerminated);
		lvJSON.put("usernames", usernames);
		lvJSON.put("NLUTask", NLUTask);
		lvJSON.put("NLUTime", NLUTime);
		lvJSON.put("rulesTask", rulesTask);
		lvJSON.put("rulesTime", rulesTime);
		lvJSON.put("NBATask", NBATask);
		lvJSON.put("NBATime", NBATime);
		lvJSON.put("lang", lang);
		lvJSON.put("linkURL", linkURL);
		lvJSON.put("linkCaption", linkCaption);
		lvJSON.put("iconURL", iconURL);
		lvJSON.put("likeCount", likeCount);
		lvJSON.put("pictureURL", pictureURL);
		lvJSON.put("description", description);
		lvJSON.put("place", place);
		lvJSON.put("videoURL", videoURL);
		lvJSON.put("parentId", parentId);
		lvJSON.put("telligentId", telligentId);
		// resDate is computed rather than stored, so non-numeric itemResponseData makes toJSON
		// throw here.
		lvJSON.put("resDate", getResDate());
		lvJSON.put("topicThreadId", topicThreadId);
		lvJSON.put("topic", topic);
		lvJSON.put("assignedTime", assignedTime);
		lvJSON.put("personId", personId);
		lvJSON.put("lockByName", lockByName);
		lvJSON.put("sentiment", sentiment);
		lvJSON.put("spam", spam);
		lvJSON.put("clusterId", cluserId);
		// The plain author string goes out as authorName. The full Author object goes out under
		// author only when setmAuthor supplied one.
		lvJSON.put("authorName", author);
		if (mAuthor != null)
			lvJSON.put("author", mAuthor.toJSON());
		lvJSON.put("attributes", attributes);
		lvJSON.put("attachments", attachments);
		lvJSON.put("conversationName", conversationName);
		lvJSON.put("conversationWordCloud", conversationWordCloud);

		// Each attached list is rendered in insertion order through its element's own toJSON.
		// lvArray gets a new array for each list, so no two keys share an array.
		JSONArray lvArray = new JSONArray();
		for (AuthorAccount lvAccount : authorAccounts)
			lvArray.put(lvAccount.toJSON());
		lvJSON.put("accounts", lvArray);

		lvArray = new JSONArray();
		for (Rule lvRule : rules)
			lvArray.put(lvRule.toJSON());
		lvJSON.put("rules", lvArray);

		lvArray = new JSONArray();
		for (ItemReply lvReply : replies)
			lvArray.put(lvReply.toJSON());
		lvJSON.put("replies", lvArray);

		lvArray = new JSONArray();
		for (NextBestAction lvAction : nextBestActions)
			lvArray.put(lvAction.toJSON());
		lvJSON.put("nextBestActions", lvArray);

		lvArray = new JSONArray();
		for (TelligentKnowledge lvKnowledge : telligentKnowledge)
			lvArray.put(lvKnowledge.toJSON());
		lvJSON.put("telligentKnowledge", lvArray);

		return lvJSON;
	}

	public String getId()
	{
		return id;
	}

	public int getMediatype()
	{
		return mediatype;
	}

	public String getPersonId()
	{
		return personId;
	}

	public void setLIFO(boolean LIFO)
	{
		this.LIFO = LIFO;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setTenantId(String tenantId)
	{
		this.tenantId = tenantId;
	}

	public void setProfileId(String profileId)
	{
		this.profileId = profileId;
	}

	public void setSocialItemId(String socialItemId)
	{
		this.socialItemId = socialItemId;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setPublicationId(String publicationId)
	{
		this.publicationId = publicationId;
	}

	public void setAuthorAccount(String authorAccount)
	{
		this.authorAccount = authorAccount;
	}

	public void setDatePublished(String datePublished)
	{
		// Long.parseLong throws NumberFormatException on null or non-numeric text, leaving
		// datePublished unchanged.
		this.datePublished = Long.parseLong(datePublished);
	}

	public void setDatePublished(long datePublished)
	{
		this.datePublished = datePublished;
	}

	public void setMediatype(int mediatype)
	{
		this.mediatype = mediatype;
	}

	public void setInfluenceScore(double influenceScore)
	{
		this.influenceScore = influenceScore;
	}

	public void setRelevancy(double relevancy)
	{
		this.relevancy = relevancy;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setWorkedById(long workedById)
	{
		this.workedById = workedById;
	}

	public void setDispositionId(String dispositionId)
	{
		this.dispositionId = dispositionId;
	}

	public void setWasResponded(long wasResponded)
	{
		this.wasResponded = wasResponded;
	}

	public void setItemStartData(String itemStartData)
	{
		this.itemStartData = itemStartData;
	}

	public void setItemContentData(String itemContentData)
	{
		this.itemContentData = itemContentData;
	}

	/**
	 * The chat custom fields as stored in socialitemsdata.replydata (JSON array text); text that is
	 * not a JSON array leaves no custom fields.
	 */
	public void setChatCustomFieldsString(String chatCustomFields)
	{
		// The raw text is kept as replyData even when it is not a JSON array, so saveItem still
		// stores it. Only the parsed chatCustomFields becomes null in that case.
		this.replyData = chatCustomFields;
		try
		{
			this.chatCustomFields = new JSONArray(chatCustomFields);
		}
		catch (Exception e)
		{
			this.chatCustomFields = null;
		}
	}

	public void setChatCustomFields(JSONArray chatCustomFields)
	{
		this.chatCustomFields = chatCustomFields;
	}

	public void setReplyData(String replyData)
	{
		this.replyData = replyData;
	}

	public void setChatTerminated(int chatTerminated)
	{
		this.chatTerminated = chatTerminated;
	}

	public void setUsernames(String usernames)
	{
		this.usernames = usernames;
	}

	public void setNLUTask(int NLUTask)
	{
		this.NLUTask = NLUTask;
	}

	public void setNLUTime(long NLUTime)
	{
		this.NLUTime = NLUTime;
	}

	public void setRulesTask(int rulesTask)
	{
		this.rulesTask = rulesTask;
	}

	public void setRulesTime(long rulesTime)
	{
		this.rulesTime = rulesTime;
	}

	public void setNBATask(int NBATask)
	{
		this.NBATask = NBATask;
	}

	public void setNBATime(long NBATime)
	{
		this.NBATime = NBATime;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public void setLinkURL(String linkURL)
	{
		this.linkURL = linkURL;
	}

	public void setLinkCaption(String linkCaption)
	{
		this.linkCaption = linkCaption;
	}

	public void setIconURL(String iconURL)
	{
		this.iconURL = iconURL;
	}

	public void setLikeCount(long likeCount)
	{
		this.likeCount = likeCount;
	}

	public void setPictureURL(String pictureURL)
	{
		this.pictureURL = pictureURL;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setPlace(String place)
	{
		this.place = place;
	}

	public void setVideoURL(String videoURL)
	{
		this.videoURL = videoURL;
	}

	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}

	public void setTelligentId(String telligentId)
	{
		this.telligentId = telligentId;
	}

	/**
	 * socialitems.resDate as text, "0" = not responded.
	 */
	public void setItemResponseData(String itemResponseData)
	{
		this.itemResponseData = itemResponseData;
	}

	public void setTopicThreadId(String topicThreadId)
	{
		this.topicThreadId = topicThreadId;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public void setAssignedTime(long assignedTime)
	{
		this.assignedTime = assignedTime;
	}

	public void setPersonId(String personId)
	{
		this.personId = personId;
	}

	public void setLockByName(String lockByName)
	{
		this.lockByName = lockByName;
	}

	public void setSentiment(double sentiment)
	{
		this.sentiment = sentiment;
	}

	public void setSpam(double spam)
	{
		this.spam = spam;
	}

	public void setCluserId(long cluserId)
	{
		this.cluserId = cluserId;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public void setmAuthor(Author mAuthor)
	{
		this.mAuthor = mAuthor;
	}

	public void setAttributes(JSONArray attributes)
	{
		this.attributes = attributes;
	}

	public void setAttachments(String attachments)
	{
		this.attachments = attachments;
	}

	public void setConversationName(String conversationName)
	{
		this.conversationName = conversationName;
	}

	public void setConversationWordCloud(JSONArray conversationWordCloud)
	{
		this.conversationWordCloud = conversationWordCloud;
	}

	public void addAuthorAccount(AuthorAccount account)
	{
		authorAccounts.add(account);
	}

	/**
	 * Rules, replies, next best actions and knowledge entries build up with no duplicate check, so
	 * adding the same object twice renders it twice.
	 */
	public void AddRule(Rule rule)
	{
		rules.add(rule);
	}

	public void AddReply(ItemReply reply)
	{
		replies.add(reply);
	}

	public void AddNBA(NextBestAction nextBestAction)
	{
		nextBestActions.add(nextBestAction);
	}

	public void AddTelligent(TelligentKnowledge knowledge)
	{
		telligentKnowledge.add(knowledge);
	}
}
