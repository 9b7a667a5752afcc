package org.renbelio.im;

public class SocialItem {

	/**
	 * Delimiter strings for getLine and getItemDataLine. They are public and non-final, so
	 * changing them at runtime changes every record written afterwards.
	 */
	public static String columnSeperator = "*-----HFN_S--*--*";
	public static String endOfLineIndicator = "-****HFN_S**-**-";
	
	String Id;                                 // unique ID
	Long tenantId;                             // ID of tenant
	Long profileId;
	String socialItemId;                       // id of the item in social media
	String url;                                // URL of the item
	String title;                              // title
	String publicationId;
	String authorAccount;
	Long datePublished;                        // date published
	int mediaType = 1;                         // media type, 1: Social
	String author;                             // element with author id in plain text
	int influenceScore;
	int relevancy;
	Long startTime;                            // time when item processing was started, in seconds
	Long workedById=0L;                        // id of the person or category where the item is currently waiting to be worked on
	long dispositionId = -1;                   // id of the disposition were the item is right now.  
	int wasResponded = 0;                      // tells if the item thread has already had a response (1) or not (0)
	long resDate = 0;                          // set to item received date when wasResponded becomes 1.
	int gotAuthor = 0;                         // tells if data about author of the item has been fetched.
	int NLUTask = 0;                           // 0 = not sent ,1= sent, 2=NLU processed
	int NLUTime = 0;                           // seconds at which the item was sent to NLU
	int rulesTask = 0;                         // 0 = not applied, 1 = rules applied
	int rulesTime = 0;
	int NBATask = 0;
	int NBATime = 0;
	long assignedTime = 0;                     // time at which item was first assigned to a person
	String source;                     // source
	String authorId = "0";             // authorId from the media
	int sentiment = 0;                       // sentiment determined by HFN. 1 => positive, 2 -> negative, 0 -> no sentiment
	long dispositionTime = 0;
	String personId = "0";
	String topicThreadId = "-1";
	String fullData;                                          // posting-text + comments
	Long lastDispositionId = -1L;                 // the last disposition id.
	String lang="en";
	String linkURL = "";
	String linkCaption ="";
	String iconURL = "";
	Long likeCount = 0L;
	String pictureURL =""; 
	String description ="";
	String place ="";
	String videoURL="";
	String parentId = "";
	
	/**
	 * The constructor sets authorId from _authorId. The authorId and
	 * personId fields take their values from different sources: personId comes from newAuthorId.
	 */
	public SocialItem(String id, long tid, long pid, String socialId, String itemURL, String itemTitle, String itemAuthorId, 
           Long publishDate, String authorName, String itemSource, String _authorId, String fullThread, String newAuthorId,
           String _lang, String link, String linkCap, String icon, Long likes, String pictureURL, String description, String place, String videoURL, String parentId, Long workById)
	{
		// publicationId always becomes "" and influenceScore and relevancy always become 0,
		// whatever the caller knows. The task, time and disposition fields keep their declared
		// defaults.
		Id = id;
		// The long arguments tid and pid are boxed here, so tenantId and profileId are never null
		// for an object made by this constructor.
		tenantId = tid;
		profileId = pid;
		socialItemId = socialId;
		url = itemURL;
		title = itemTitle;
		publicationId = "";
		authorAccount = itemAuthorId;
		datePublished = publishDate;
		author = authorName;
		influenceScore = 0;
		relevancy = 0;
		// Epoch seconds, not milliseconds, matching the "in seconds" note on startTime. For
		// example, 1700000000123 ms becomes 1700000000.
		startTime = System.currentTimeMillis()/1000;
		source = itemSource;
		authorId = _authorId;
		fullData = fullThread;
		personId = newAuthorId;
		lang = _lang;
		linkURL = link;
		linkCaption = linkCap;   
		iconURL = icon;
		likeCount = likes;
		this.pictureURL = pictureURL;
		this.description = description;
		this.place = place;
		this.videoURL = videoURL;
		this.parentId = parentId;
		// Overwrites the declared default of 0L, so a null workById leaves workedById null, and
		// getLine then writes "null" in that column.
		workedById = workById;
	}
	public String getId(){return Id;}
	public void setPersonId(String pId){personId = pId;}
	/**
	 * Builds one record of all 44 fields, each followed by columnSeperator except the last, which
	 * is followed by endOfLineIndicator. The field order here is the column order, so moving or
	 * adding a field shifts every later column for whatever splits this line.
	 */
	String getLine(){
		// Values are joined by string concatenation, so a null reference field comes out as the
		// text "null" rather than an empty column. Any field text that contains columnSeperator or
		// endOfLineIndicator will break the column count of the record.
		String lvLine = Id + columnSeperator +
				(tenantId) + columnSeperator +
				(profileId) + columnSeperator +
				(socialItemId) + columnSeperator +
				url + columnSeperator +
				title + columnSeperator + 
				publicationId + columnSeperator + 
				authorAccount + columnSeperator +
				(datePublished) + columnSeperator + 
				(mediaType) + columnSeperator +
				author + columnSeperator +
				(influenceScore) + columnSeperator +
				(relevancy) + columnSeperator +
				(startTime) + columnSeperator +
				(workedById) + columnSeperator +
				(dispositionId) + columnSeperator +
				(wasResponded) + columnSeperator +
				(resDate) + columnSeperator +
				(gotAuthor) + columnSeperator +
				(NLUTask) + columnSeperator +
				(NLUTime) + columnSeperator +
				(rulesTask) + columnSeperator +
				(rulesTime) + columnSeperator +
				(NBATask) + columnSeperator +
				(NBATime) + columnSeperator +
				(assignedTime) + columnSeperator +
				source + columnSeperator +
				authorId + columnSeperator +
				(sentiment) + columnSeperator +
				(dispositionTime) + columnSeperator +
				personId + columnSeperator + 
				topicThreadId + columnSeperator +
				(lastDispositionId) + columnSeperator +
				(lang) + columnSeperator +
				(linkURL) + columnSeperator +
				(linkCaption) + columnSeperator +
				(iconURL) + columnSeperator +
				(likeCount) + columnSeperator +
				(pictureURL) + columnSeperator +
				description + columnSeperator +
				place + columnSeperator +
				videoURL + columnSeperator +
				parentId +
				endOfLineIndicator;
		return lvLine;
	}
	
	/**
	 * Builds a shorter record of six fields and an empty seventh column. The order here is not the
	 * one used by getLine: socialItemId comes before profileId.
	 */
	String getItemDataLine()
	{
				String lvLine = Id + columnSeperator +
								(tenantId) + columnSeperator +
								(socialItemId) + columnSeperator +
								(profileId) + columnSeperator +
								(startTime) + columnSeperator +
								(fullData) + columnSeperator +
								"" +
								endOfLineIndicator;
				return lvLine;				
	}
	
	public static String getColumnSeperator() {
		return columnSeperator;
	}
	
	public static String getEndOfLineIndicator() {
		return endOfLineIndicator;
	}
	public Long getTenantId() {
		return tenantId;
	}
	public Long getProfileId() {
		return profileId;
	}
	public String getSocialItemId() {
		return socialItemId;
	}
	public String getUrl() {
		return url;
	}
	public String getTitle() {
		return title;
	}
	public String getPublicationId() {
		return publicationId;
	}
	public String getAuthorAccount() {
		return authorAccount;
	}
	public Long getDatePublished() {
		return datePublished;
	}
	public int getMediaType() {
		return mediaType;
	}
	public String getAuthor() {
		return author;
	}
	public int getInfluenceScore() {
		return influenceScore;
	}
	public int getRelevancy() {
		return relevancy;
	}
	public Long getStartTime() {
		return startTime;
	}
	public Long getWorkedById() {
		return workedById;
	}
	public long getDispositionId() {
		return dispositionId;
	}
	public int getWasResponded() {
		return wasResponded;
	}
	/**
	 * Widens the primitive resDate into a Long, so the result is never null.
	 */
	public Long getResDate() {
		return resDate;
	}
	public int getGotAuthor() {
		return gotAuthor;
	}
	public int getNLUTask() {
		return NLUTask;
	}
	public int getNLUTime() {
		return NLUTime;
	}
	public int getRulesTask() {
		return rulesTask;
	}
	public int getRulesTime() {
		return rulesTime;
	}
	public int getNBATask() {
		return NBATask;
	}
	public int getNBATime() {
		return NBATime;
	}
	public long getAssignedTime() {
		return assignedTime;
	}
	public String getSource() {
		return source;
	}
	public String getAuthorId() {
		return authorId;
	}
	public int getSentiment() {
		return sentiment;
	}
	public long getDispositionTime() {
		return dispositionTime;
	}
	public String getPersonId() {
		return personId;
	}
	public String getTopicThreadId() {
		return topicThreadId;
	}
	public String getFullData() {
		return fullData;
	}
	public Long getLastDispositionId() {
		return lastDispositionId;
	}
	public String getLang() {
		return lang;
	}
	public String getLinkURL() {
		return linkURL;
	}
	public String getLinkCaption() {
		return linkCaption;
	}
	public String getIconURL() {
		return iconURL;
	}
	public Long getLikeCount() {
		return likeCount;
	}
	public String getPictureURL() {
		return pictureURL;
	}
	public String getDescription() {
		return description;
	}
	public String getPlace() {
		return place;
	}
	public String getVideoURL() {
		return videoURL;
	}
	public String getParentId() {
		return parentId;
	}
	
	/**
	 * Only workedById, assignedTime and personId can be changed after construction. Every other
	 * field keeps its constructor or default value.
	 */
	public void setWorkedById(Long workedById)
	{
		this.workedById = workedById;
	}
	public void setAssignedTime(long assignedTime) {
		this.assignedTime = assignedTime;
	}
}
