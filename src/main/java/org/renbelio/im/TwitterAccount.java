package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.ArrayList;

import twitter4j.DirectMessage;
import twitter4j.RateLimitStatus;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.TwitterResponse;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The Twitter account of a profile: the profile's access token and secret (profiles row) with the
 * application's consumer key and secret (socialappskeys, loaded by Agents). On failure the text for
 * the agent is kept for getLastError.
 */
public class TwitterAccount
{
	/**
	 * Relation bits returned by whatFrienshipRelation: the profile's account follows the author,
	 * the author follows the profile's account; 0 = neither or unknown.
	 */
	private static final int RELATION_PROFILE_FOLLOWS_AUTHOR	= 1;
	/**
	 * The bits add up: 3 means each account follows the other.
	 */
	private static final int RELATION_AUTHOR_FOLLOWS_PROFILE	= 2;

	/**
	 * Null until loadAccount succeeds; reply and createFriendShip use these.
	 */
	private String	accessToken = null;
	private String	accessTokenSecret = null;
	/**
	 * A success never clears it, so it may still hold an earlier failure.
	 */
	private String	lastError = "";

	public String getLastError()
	{
		return lastError;
	}

	/**
	 * Loads the profile's tokens; false when the profile has none or on error.
	 */
	public boolean loadAccount(Long tenantId, Long profileId)
	{
		// On false the tokens already loaded are kept.
		OAuthAccessInformation lvInfo = loadAccessTokenFromProfile(tenantId, profileId);
		if (lvInfo == null)
		{
			return false;
		}
		accessToken = lvInfo.getAccessToken();
		accessTokenSecret = lvInfo.getAccessTokenSecret();
		return true;
	}

	/**
	 * Returns null when no profile row has an access token, or on error.
	 */
	public static OAuthAccessInformation loadAccessTokenFromProfile(Long tenantId, Long profileId)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("TwitterAccount:  loadAccessTokenFromProfile [%s]", profileId);
		try
		{
			// The MySQL driver class must be loaded before a connection is taken.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			log.exception(e, "TwitterAccount:  loadAccessTokenFromProfile - EXCEPTION drive name");
			return null;
		}
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
		{
			return null;
		}
		try
		{
			// Only the first row is read; a profile without a token gives null.
			odbcAccess.CreatePrepareStatement("SELECT twitterAccesstoken, twitterAccessTokenSecrect FROM profiles WHERE id = ? AND twitterAccesstoken is not null");
			odbcAccess.SetField(1, profileId);
			ResultSet r = odbcAccess.Select();
			if (!r.next())
			{
				return null;
			}
			OAuthAccessInformation lvInfo = new OAuthAccessInformation();
			lvInfo.setAccessToken(r.getString("twitterAccesstoken"));
			lvInfo.setAccessTokenSecret(r.getString("twitterAccessTokenSecrect"));
			lvInfo.setProfileId(profileId);
			return lvInfo;
		}
		catch (Exception e)
		{
			log.exception(e, "TwitterAccount:  loadAccessTokenFromProfile - EXCEPTION select");
		}
		finally
		{
			// Released whether the select succeeds or fails.
			odbcAccess.Disconnect();
		}
		return null;
	}

	/**
	 * msgType 1 posts a new tweet, 2 replies to the tweet of the URL (prefixed with the author's
	 * "@handle" when withReplyAuthorCheck is 1 and the text lacks it), 3 sends a direct message to
	 * the handle of the URL. Any other type returns false.
	 */
	public boolean reply(String msg, String url, int msgType, int withReplyAuthorCheck)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("TwitterAccount:  reply url[%s] msgType[%d]", url, msgType);
		try
		{
			// Built from the loaded tokens on each call; they are null if loadAccount has not
			// succeeded.
			Twitter lvTwitter = getTwitter(accessToken, accessTokenSecret);
			if (msgType == 1)
			{
				lvTwitter.updateStatus(msg);
				return true;
			}
			else if (msgType == 2)
			{
				Long lvStatusId = getStatusId(url);
				if (lvStatusId == null)
				{
					lastError = "Failed: Unable to get the tweet id";
					return false;
				}
				String lvText = msg;
				String lvHandle = getTwitterHandle(url);
				// The check ignores case, e.g. handle "Foo": "thanks @foo" is sent as is, "thanks"
				// becomes "@Foo thanks".
				if (withReplyAuthorCheck == 1 && lvHandle != null
						&& !lvText.toLowerCase().contains("@" + lvHandle.toLowerCase()))
				{
					lvText = "@" + lvHandle + " " + lvText;
				}
				// inReplyToStatusId threads the tweet under the one in the URL.
				lvTwitter.updateStatus(new StatusUpdate(lvText).inReplyToStatusId(lvStatusId));
				return true;
			}
			else if (msgType == 3)
			{
				String lvHandle = getTwitterHandle(url);
				if (lvHandle == null)
				{
					lastError = "Failed: Unable to get author handle";
					return false;
				}
				lvTwitter.sendDirectMessage(lvHandle, msg);
				return true;
			}
		}
		catch (Exception e)
		{
			log.exception(e, "TwitterAccount:  reply EXCEPTION");
			// The exception text becomes the text the agent sees.
			lastError = "Failed:  " + e.getMessage();
			return false;
		}
		// Reached only for a msgType other than 1, 2 or 3.
		log.error("TwitterAccount:  reply msgType[%d] not supported", msgType);
		return false;
	}

	public boolean createFriendShip(String screenName)
	{
		LoggerI log = Log5jImp.getInstance();
		// A null name returns false without setting lastError.
		if (screenName == null)
		{
			return false;
		}
		try
		{
			getTwitter(accessToken, accessTokenSecret).createFriendship(screenName);
			return true;
		}
		catch (Exception e)
		{
			log.exception(e, "TwitterAccount:  createFriendShip [%s] EXCEPTION", screenName);
			lastError = "Failed:  " + e.getMessage();
			return false;
		}
	}

	/**
	 * Relation between the account of the tokens and the Twitter user handleId, as the sum of the
	 * RELATION_* bits; 0 on error. authorName only goes to the log.
	 */
	public int whatFrienshipRelation(String accessToken, String accessTokenSecret, String authorName, Long handleId)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("TwitterAccount:  whatFrienshipRelation author[%s] handleId[%s]", authorName, handleId);
		try
		{
			Twitter lvTwitter = getTwitter(accessToken, accessTokenSecret);
			// getId is the id of the tokens' own account, so that account is the source and
			// handleId the target.
			Relationship lvRelationship = lvTwitter.showFriendship(lvTwitter.getId(), handleId);
			int lvRelation = 0;
			if (lvRelationship.isSourceFollowingTarget())
			{
				lvRelation += RELATION_PROFILE_FOLLOWS_AUTHOR;
			}
			if (lvRelationship.isTargetFollowingSource())
			{
				lvRelation += RELATION_AUTHOR_FOLLOWS_PROFILE;
			}
			return lvRelation;
		}
		catch (Exception e)
		{
			log.exception(e, "TwitterAccount:  whatFrienshipRelation EXCEPTION");
			// 0 on error is the same value as no relation at all.
			return 0;
		}
	}

	/**
	 * The direct messages received by the account of the tokens; an empty list on error, never
	 * null.
	 */
	public ResponseList<DirectMessage> getDirectMessages(String accessToken, String accessTokenSecret)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			// Uses the tokens passed in, not those loaded by loadAccount.
			return getTwitter(accessToken, accessTokenSecret).getDirectMessages();
		}
		catch (Exception e)
		{
			log.exception(e, "TwitterAccount:  getDirectMessages EXCEPTION");
			lastError = "Failed:  " + e.getMessage();
			// An empty list lets callers iterate without a null check.
			return new EmptyResponseList<DirectMessage>();
		}
	}

	/**
	 * The first path segment after "twitter.com/", e.g. "https://twitter.com/foo/status/1" gives
	 * "foo". Null when there is none.
	 */
	public static String getTwitterHandle(String url)
	{
		try
		{
			int lvStart = url.toLowerCase().indexOf("twitter.com/");
			if (lvStart < 0)
			{
				return null;
			}
			// The handle ends at the first '/', '?' or '#'.
			String lvHandle = url.substring(lvStart + "twitter.com/".length()).split("[/?#]", 2)[0];
			if (lvHandle.length() == 0)
			{
				return null;
			}
			return lvHandle;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The tweet id after "/status/" (or "/statuses/"), e.g. "https://twitter.com/foo/status/12" gives
	 * 12. Null when there is none.
	 */
	static Long getStatusId(String url)
	{
		try
		{
			String[] lvParts = url.split("/statuses/|/status/", 2);
			if (lvParts.length < 2)
			{
				return null;
			}
			return Long.valueOf(lvParts[1].split("[/?#]", 2)[0]);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Twitter getTwitter(String accessToken, String accessTokenSecret)
	{
		ConfigurationBuilder lvBuilder = new ConfigurationBuilder();
		// The consumer key and secret are read from Agents on every call.
		lvBuilder.setOAuthConsumerKey(Agents.getInstance().getTwitterKey());
		lvBuilder.setOAuthConsumerSecret(Agents.getInstance().getTwitterSecret());
		lvBuilder.setOAuthAccessToken(accessToken);
		lvBuilder.setOAuthAccessTokenSecret(accessTokenSecret);
		return new TwitterFactory(lvBuilder.build()).getInstance();
	}

	/**
	 * The empty result of a failed read.
	 */
	private static class EmptyResponseList<T> extends ArrayList<T> implements ResponseList<T>
	{
		private static final long serialVersionUID = 1L;

		public RateLimitStatus getRateLimitStatus()
		{
			return null;
		}

		public int getAccessLevel()
		{
			// No rate-limit status and access level NONE, since nothing was read.
			return TwitterResponse.NONE;
		}
	}
}
