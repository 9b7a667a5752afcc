/*
 * Holds one author's profile, accounts and search topics, and moves them between the author table,
 * the Facebook Graph API, the Twitter API and console JSON. Each database method opens its own
 * connection from TenantAccessManager, binds parameters in statement order and disconnects in
 * finally, returning null or -1 when no connection is available. The two load methods only fill
 * fields and add an account in memory. Storing is a separate step: saveNewAuthorInDatabase or
 * updateAuthorInDatabase, then saveAuthorAccounts or updateAuthorAccounts, which write each
 * account under the author id passed in.
 */
package com.sococare.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.json.JsonObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.renbelio.im.Agents;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * A person who wrote items (row of author, id = socialitems.personId), with their accounts on the
 * networks (authoraccounts) and, for searches, the topics of their items. Facebook and Twitter
 * profile data are loaded into it by loadFacebookInformation / loadTwitterInformation.
 */
public class Author
{
	private String id = null;
	private Long tenantId = null;
	/**
	 * Not read by any method here; it travels only through its accessors.
	 */
	private String itemId = null;
	private String name = null;
	private String fname = null;
	private String mname = null;
	private String lname = null;
	private String email = null;
	private double influenceScore = 0.0;
	private int spamScore = 0;
	private int enterpriseScore = 0;
	/**
	 * Stored and sent as given; loadFacebookInformation writes 0, 1 or 2 into it.
	 */
	private int gender = 0;
	private long birthDate = 0;
	private String timezone = null;
	private String locale = null;
	private String locationName = null;
	private String bio = null;
	private String imageURL = null;

	/**
	 * These eight fields feed only the two load methods and their accessors; none is written to
	 * the author table or put in toJSON.
	 */
	private String facebookAccessToken = null;
	private String facebookUserId = null;
	private String facebookUserName = null;
	private boolean loadFacebookAuthor = false;
	private String twitterAccessToken = null;
	private String twitterAccessTokenSecret = null;
	private String twitterUserName = null;
	private boolean loadTwitterAuthor = false;

	/**
	 * Filled by addAccount and the load methods, or by updateAuthorInDatabase from existingAuthor;
	 * getAccounts hands out this same list.
	 */
	private List<AuthorAccount> accounts = new ArrayList<AuthorAccount>();
	private JSONArray topics = new JSONArray();

	public Author()
	{
	}

	/**
	 * The id of the live author of the tenant with this email (the first one found), or null.
	 */
	public static String getAuthorFromEmail(Long tenantId, String email)
	{
		LoggerI log = Log5jImp.getInstance();
		// Returns before any connection is opened, so a stored empty email is never matched.
		if (email == null || email.isEmpty())
			return null;

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try
		{
			// With no ORDER BY, the database decides which of several authors sharing the email
			// comes first.
			odbcAccess.CreatePrepareStatement("SELECT id FROM author WHERE tenantId = ? AND email = ? AND deletionTime = 0");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, email);
			ResultSet r = odbcAccess.Select();
			if (r.next())
				return r.getString("id");
		}
		catch (Exception e)
		{
			log.exception(e, "Author::getAuthorFromEmail - EXCEPTION select");
		}
		finally
		{
			// The finally block also runs after the return inside try, so the connection is closed
			// on every path.
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * Agent stickiness: the agent (users.id, users.email) to whom an item of this person was
	 * assigned most recently, within the last historicalInSeconds seconds. Items never assigned
	 * (workedById 0 or 1) do not count. Null when there is none or on error.
	 */
	public static AgentData getWorkedByIdForAuthor(Long tenantId, String personId, long historicalInSeconds)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Author::getWorkedByIdForAuthor personId[%s] seconds[%d]", personId, historicalInSeconds);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try
		{
			// Epoch seconds. For example, now = 10000 and historicalInSeconds = 3600 give 6400, so
			// only items assigned after second 6400 count.
			long lvSince = System.currentTimeMillis() / 1000 - historicalInSeconds;
			// The inner JOIN also drops items whose workedById has no users row; DESC with LIMIT 1
			// keeps only the latest assignment.
			odbcAccess.CreatePrepareStatement("SELECT socialitems.workedById, users.email FROM socialitems JOIN users ON users.id = socialitems.workedById "
					+ "WHERE socialitems.tenantId = ? AND socialitems.personId = ? AND socialitems.workedById > 1 AND socialitems.assignedTime > ? "
					+ "ORDER BY socialitems.assignedTime DESC LIMIT 1");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, personId);
			odbcAccess.SetField(3, lvSince);
			ResultSet r = odbcAccess.Select();
			if (r.next())
				return new AgentData(r.getLong("workedById"), r.getString("email"));
		}
		catch (Exception e)
		{
			log.exception(e, "Author::getWorkedByIdForAuthor - EXCEPTION select");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * Inserts this author as a live row. Returns the rows inserted, <=0 on error (an existing id
	 * included).
	 */
	public int saveNewAuthorInDatabase()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Author::saveNewAuthorInDatabase id[%s] name[%s]", id, name);

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try
		{
			// imageURL and itemId are not columns here, and accounts are not written;
			// saveAuthorAccounts stores the accounts afterwards.
			odbcAccess.CreatePrepareStatement("INSERT INTO author (id, tenantId, name, firstName, middleName, lastName, email, influenceScore, enterpriseScore, spamScore, "
					+ "gender, birthday, timezone, locale, locationName, bio, deletionTime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");
			odbcAccess.SetField(1, id);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, name);
			odbcAccess.SetField(4, fname);
			odbcAccess.SetField(5, mname);
			odbcAccess.SetField(6, lname);
			odbcAccess.SetField(7, email);
			// ODBCAccess binds no double: the score goes as text, which MySQL converts.
			odbcAccess.SetField(8, String.valueOf(influenceScore));
			odbcAccess.SetField(9, enterpriseScore);
			odbcAccess.SetField(10, spamScore);
			odbcAccess.SetField(11, gender);
			// birthDate is bound with the long overload, and the default 0 is stored as 0.
			odbcAccess.SetField(12, birthDate);
			odbcAccess.SetField(13, timezone);
			odbcAccess.SetField(14, locale);
			odbcAccess.SetField(15, locationName);
			odbcAccess.SetField(16, bio);
			return odbcAccess.InsertUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "Author::saveNewAuthorInDatabase - EXCEPTION insert");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return -1;
	}

	/**
	 * Updates the agent-editable fields of the live row (tenantId, id). A field left null here
	 * keeps the value of existingAuthor (the row as read before), if given. Scores are not touched.
	 * Returns the rows matched, <=0 when there is no such author or on error.
	 */
	public int updateAuthorInDatabase(Author existingAuthor)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Author::updateAuthorInDatabase id[%s] name[%s]", id, name);

		// The UPDATE writes every listed column, so blanks are filled from the earlier row to
		// avoid erasing values the caller left null; an empty string is not null and does
		// overwrite.
		if (existingAuthor != null)
		{
			if (name == null) name = existingAuthor.name;
			if (fname == null) fname = existingAuthor.fname;
			if (mname == null) mname = existingAuthor.mname;
			if (lname == null) lname = existingAuthor.lname;
			if (email == null) email = existingAuthor.email;
			if (timezone == null) timezone = existingAuthor.timezone;
			if (locale == null) locale = existingAuthor.locale;
			if (locationName == null) locationName = existingAuthor.locationName;
			if (bio == null) bio = existingAuthor.bio;
			if (imageURL == null) imageURL = existingAuthor.imageURL;
			// The UPDATE does not set the scores, so copying them only keeps this object, and its
			// toJSON, in line with the stored row.
			influenceScore = existingAuthor.influenceScore;
			spamScore = existingAuthor.spamScore;
			enterpriseScore = existingAuthor.enterpriseScore;
			// Only the references are copied, so the setAuthorId calls in updateAuthorAccounts
			// also change the accounts held by existingAuthor.
			if (accounts.isEmpty()) accounts.addAll(existingAuthor.accounts);
		}

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return -1;

		try
		{
			odbcAccess.CreatePrepareStatement("UPDATE author SET name = ?, firstName = ?, middleName = ?, lastName = ?, email = ?, gender = ?, birthday = ?, "
					+ "timezone = ?, locale = ?, locationName = ?, bio = ? WHERE tenantId = ? AND id = ? AND deletionTime = 0");
			odbcAccess.SetField(1, name);
			odbcAccess.SetField(2, fname);
			odbcAccess.SetField(3, mname);
			odbcAccess.SetField(4, lname);
			odbcAccess.SetField(5, email);
			// gender and birthDate have no null state, so they are written as they stand, 0
			// included, even when existingAuthor held other values.
			odbcAccess.SetField(6, gender);
			odbcAccess.SetField(7, birthDate);
			odbcAccess.SetField(8, timezone);
			odbcAccess.SetField(9, locale);
			odbcAccess.SetField(10, locationName);
			odbcAccess.SetField(11, bio);
			odbcAccess.SetField(12, tenantId);
			odbcAccess.SetField(13, id);
			return odbcAccess.InsertUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "Author::updateAuthorInDatabase - EXCEPTION update");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return -1;
	}

	/**
	 * Inserts every account of this author under authorId. Returns the rows inserted.
	 */
	public int saveAuthorAccounts(String authorId)
	{
		int lvRows = 0;
		for (AuthorAccount lvAccount : accounts)
		{
			lvAccount.setAuthorId(authorId);
			// Failed saves return -1, and Math.max turns that into 0, so only successes are
			// summed: results 1, -1, 1 give 2. setAuthorId first makes toJSON show the id used.
			lvRows += Math.max(0, lvAccount.saveAccount(tenantId, authorId));
		}
		return lvRows;
	}

	/**
	 * Updates every account of this author stored under authorId with the same type, inserting
	 * the ones not stored yet. Returns the rows written.
	 */
	public int updateAuthorAccounts(String authorId)
	{
		int lvRows = 0;
		for (AuthorAccount lvAccount : accounts)
		{
			lvAccount.setAuthorId(authorId);
			int lvResult = lvAccount.updateAccount(tenantId, authorId);
			// Both 0 (no row of that type) and -1 (error) lead to an insert. For example, an
			// update returning 0 followed by a save returning 1 counts 1.
			if (lvResult <= 0)
				lvResult = lvAccount.saveAccount(tenantId, authorId);
			lvRows += Math.max(0, lvResult);
		}
		return lvRows;
	}

	/**
	 * Reads the Facebook user facebookUserId with facebookAccessToken (Graph API, as
	 * FacebookAccount does) into this author and adds its ACCOUNT_FACEBOOK account (handleId = the
	 * Facebook id). Nothing is stored. Returns false when the user could not be read.
	 */
	public boolean loadFacebookInformation()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Author::loadFacebookInformation facebookUserId[%s]", facebookUserId);
		// No network call is made without a user id; a null access token is passed to the client
		// as it is.
		if (facebookUserId == null)
			return false;

		try
		{
			FacebookClient lvClient = new DefaultFacebookClient(facebookAccessToken, Version.VERSION_2_3);
			// If this live request throws, no field of this author has been changed yet, and the
			// outer catch returns false.
			com.restfb.types.User lvUser = lvClient.fetchObject(facebookUserId, com.restfb.types.User.class,
					Parameter.with("fields", "id,name,first_name,middle_name,last_name,email,gender,locale,location,bio,link,timezone"));
			if (lvUser == null)
				return false;

			// These assignments replace current values even with null; for example, a user without
			// a middle name sets mname to null.
			name = lvUser.getName();
			fname = lvUser.getFirstName();
			mname = lvUser.getMiddleName();
			lname = lvUser.getLastName();
			email = lvUser.getEmail();
			// Same coding as FQLUser: unknown 0, male 1, anything else 2.
			if (lvUser.getGender() == null)
				gender = 0;
			else if (lvUser.getGender().equalsIgnoreCase("male"))
				gender = 1;
			else
				gender = 2;
			locale = lvUser.getLocale();
			// location and timezone are replaced only when Facebook returns them; the timezone
			// object is kept as its toString() text.
			if (lvUser.getLocation() != null)
				locationName = lvUser.getLocation().getName();
			bio = lvUser.getBio();
			if (lvUser.getTimezone() != null)
				timezone = lvUser.getTimezone().toString();

			String lvPhotoURL = null;
			try
			{
				// With redirect=false the Graph API answers with JSON holding data.url instead of
				// redirecting. A failure here is logged, leaves imageURL null, and the profile
				// still counts as loaded.
				JsonObject lvPhoto = lvClient.fetchObject(facebookUserId + "/picture", JsonObject.class, Parameter.with("redirect", "false"));
				lvPhotoURL = lvPhoto.getJsonObject("data").getString("url");
			}
			catch (Exception e)
			{
				log.exception(e, "Author::loadFacebookInformation - EXCEPTION picture");
			}
			imageURL = lvPhotoURL;

			AuthorAccount lvAccount = new AuthorAccount();
			// id may still be null here; saveAuthorAccounts and updateAuthorAccounts set the
			// author id again before writing.
			lvAccount.setAuthorId(id);
			lvAccount.setType(AuthorAccount.ACCOUNT_FACEBOOK);
			lvAccount.setHandleId(facebookUserId);
			lvAccount.setHandleName(name);
			lvAccount.setImageURL(lvPhotoURL);
			lvAccount.setProfileURL(lvUser.getLink());
			// Each call adds another account, so loading twice gives two Facebook accounts, and
			// getAccount returns the first one.
			addAccount(lvAccount);
			return true;
		}
		catch (Exception e)
		{
			log.exception(e, "Author::loadFacebookInformation - EXCEPTION");
		}
		return false;
	}

	/**
	 * Reads the Twitter user twitterUserName (screen name) with the profile's tokens and the
	 * application keys of socialappskeys into this author and adds its ACCOUNT_TWITTER account
	 * (handleId = numeric Twitter id, handleName = screen name). Nothing is stored. Returns false
	 * when the user could not be read.
	 */
	public boolean loadTwitterInformation()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("Author::loadTwitterInformation twitterUserName[%s]", twitterUserName);
		if (twitterUserName == null)
			return false;

		try
		{
			ConfigurationBuilder lvConfig = new ConfigurationBuilder();
			// The consumer key and secret are read from the Agents singleton on every call; the
			// user tokens come from this author's fields.
			lvConfig.setOAuthConsumerKey(Agents.getInstance().getTwitterKey());
			lvConfig.setOAuthConsumerSecret(Agents.getInstance().getTwitterSecret());
			lvConfig.setOAuthAccessToken(twitterAccessToken);
			lvConfig.setOAuthAccessTokenSecret(twitterAccessTokenSecret);
			Twitter lvTwitter = new TwitterFactory(lvConfig.build()).getInstance();

			User lvUser = lvTwitter.showUser(twitterUserName);
			if (lvUser == null)
				return false;

			// As with Facebook, null values overwrite. Name parts, email and gender are not
			// touched by a Twitter load.
			name = lvUser.getName();
			locationName = lvUser.getLocation();
			bio = lvUser.getDescription();
			timezone = lvUser.getTimeZone();
			locale = lvUser.getLang();
			imageURL = lvUser.getProfileImageURLHttps();

			AuthorAccount lvAccount = new AuthorAccount();
			lvAccount.setAuthorId(id);
			lvAccount.setType(AuthorAccount.ACCOUNT_TWITTER);
			// The numeric user id is stored as text, for example 12345 becomes "12345".
			lvAccount.setHandleId(String.valueOf(lvUser.getId()));
			lvAccount.setHandleName(lvUser.getScreenName());
			lvAccount.setImageURL(imageURL);
			// The profile URL is the site address followed by the screen name, not the numeric id.
			lvAccount.setProfileURL("https://twitter.com/" + lvUser.getScreenName());
			addAccount(lvAccount);
			return true;
		}
		catch (Exception e)
		{
			log.exception(e, "Author::loadTwitterInformation - EXCEPTION");
		}
		return false;
	}

	public void addAccount(AuthorAccount account)
	{
		accounts.add(account);
	}

	/**
	 * The first account of this type (case ignored), or null.
	 */
	public AuthorAccount getAccount(String type)
	{
		for (AuthorAccount lvAccount : accounts)
		{
			// A null type matches nothing, because equalsIgnoreCase(null) is false.
			if (lvAccount.getType() != null && lvAccount.getType().equalsIgnoreCase(type))
				return lvAccount;
		}
		return null;
	}

	public List<AuthorAccount> getAccounts()
	{
		// The live list is returned, not a copy, so changes by callers affect later saves and
		// toJSON.
		return accounts;
	}

	public void AddTopic(JSONObject topic)
	{
		// Duplicates are not filtered; each call appends another entry.
		topics.put(topic);
	}

	/**
	 * The author as sent to the consoles (keys as in message 1702, plus scores, accounts and
	 * topics); null fields are left out. Never null.
	 */
	public JSONObject toJSON()
	{
		JSONObject lvAuthor = new JSONObject();
		try
		{
			lvAuthor.put("id", id);
			lvAuthor.put("name", name);
			lvAuthor.put("firstname", fname);
			lvAuthor.put("middleName", mname);
			lvAuthor.put("lastname", lname);
			lvAuthor.put("email", email);
			// The primitive fields are always present, 0 included, unlike null strings, which are
			// left out.
			lvAuthor.put("gender", gender);
			lvAuthor.put("birthday", birthDate);
			lvAuthor.put("timezone", timezone);
			lvAuthor.put("locale", locale);
			lvAuthor.put("locationName", locationName);
			lvAuthor.put("bio", bio);
			lvAuthor.put("imageURL", imageURL);
			lvAuthor.put("spamScore", spamScore);
			lvAuthor.put("enterpriseScore", enterpriseScore);

			JSONArray lvAccounts = new JSONArray();
			for (AuthorAccount lvAccount : accounts)
				lvAccounts.put(lvAccount.toJSON());
			lvAuthor.put("accounts", lvAccounts);
			// The topics array itself is put, so a later AddTopic also shows in an object already
			// returned.
			lvAuthor.put("topics", topics);
			// A NaN or infinite score makes put throw. The catch logs it, and because this key
			// comes last, only influenceScore is missing from the returned object.
			lvAuthor.put("influenceScore", influenceScore);
		}
		catch (Exception e)
		{
			Log5jImp.getInstance().exception(e, "Author::toJSON - EXCEPTION");
		}
		return lvAuthor;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}

	public String getItemId()
	{
		return itemId;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFname()
	{
		return fname;
	}

	public void setFname(String fname)
	{
		this.fname = fname;
	}

	public String getMname()
	{
		return mname;
	}

	public void setMname(String mname)
	{
		this.mname = mname;
	}

	public String getLname()
	{
		return lname;
	}

	public void setLname(String lname)
	{
		this.lname = lname;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public double getInfluenceScore()
	{
		return influenceScore;
	}

	public void setInfluenceScore(double influenceScore)
	{
		this.influenceScore = influenceScore;
	}

	public int getSpamScore()
	{
		return spamScore;
	}

	public void setSpamScore(int spamScore)
	{
		this.spamScore = spamScore;
	}

	public int getEnterpriseScore()
	{
		return enterpriseScore;
	}

	public void setEnterpriseScore(int enterpriseScore)
	{
		this.enterpriseScore = enterpriseScore;
	}

	public int getGender()
	{
		return gender;
	}

	public void setGender(int gender)
	{
		this.gender = gender;
	}

	public long getBirthDate()
	{
		return birthDate;
	}

	public void setBirthDate(long birthDate)
	{
		this.birthDate = birthDate;
	}

	public String getTimezone()
	{
		return timezone;
	}

	public void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	public String getBio()
	{
		return bio;
	}

	public void setBio(String bio)
	{
		this.bio = bio;
	}

	public String getImageURL()
	{
		return imageURL;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public String getFacebookUserId()
	{
		return facebookUserId;
	}

	/**
	 * The tokens have no getters; they are used only to build the API clients in the load methods.
	 */
	public void setFacebookAccessToken(String facebookAccessToken)
	{
		this.facebookAccessToken = facebookAccessToken;
	}

	public void setFacebookUserId(String facebookUserId)
	{
		this.facebookUserId = facebookUserId;
	}

	public String getFacebookUserName()
	{
		return facebookUserName;
	}

	public void setFacebookUserName(String facebookUserName)
	{
		this.facebookUserName = facebookUserName;
	}

	/**
	 * Neither load flag is read inside this class; they are set and read only through these
	 * accessors.
	 */
	public boolean isLoadFacebookAuthor()
	{
		return loadFacebookAuthor;
	}

	public void setLoadFacebookAuthor(boolean loadFacebookAuthor)
	{
		this.loadFacebookAuthor = loadFacebookAuthor;
	}

	public void setTwitterAccessToken(String twitterAccessToken)
	{
		this.twitterAccessToken = twitterAccessToken;
	}

	public void setTwitterAccessTokenSecret(String twitterAccessTokenSecret)
	{
		this.twitterAccessTokenSecret = twitterAccessTokenSecret;
	}

	public String getTwitterUserName()
	{
		return twitterUserName;
	}

	public void setTwitterUserName(String twitterUserName)
	{
		this.twitterUserName = twitterUserName;
	}

	public boolean isLoadTwitterAuthor()
	{
		return loadTwitterAuthor;
	}

	public void setLoadTwitterAuthor(boolean loadTwitterAuthor)
	{
		this.loadTwitterAuthor = loadTwitterAuthor;
	}
}
