package com.telligentreplies.pro;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Posts to a Telligent community over its REST API (siteUrl + "api.ashx/v2/..."), as the user of
 * the given REST user key (header Rest-User-Token). The text goes form-encoded in UTF-8; a post went
 * through only when the site answers HTTP 200.
 */
public class TelligentRepliesUtility
{
	/**
	 * New blog post (Title, Body) in the blog blogId. The first argument is not used.
	 */
	public boolean postNewBlog(String unused, String userKey, String siteUrl, String blogId, String title, String body)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("Title", title));
		params.add(new BasicNameValuePair("Body", body));
		return post(userKey, siteUrl, "api.ashx/v2/blogs/" + blogId + "/posts.json", params);
	}

	/**
	 * New wiki page (Title, Body) in the wiki wikiId. The first argument is not used.
	 */
	public boolean postNewWiki(String unused, String userKey, String siteUrl, String wikiId, String title, String body)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("Title", title));
		params.add(new BasicNameValuePair("Body", body));
		return post(userKey, siteUrl, "api.ashx/v2/wikis/" + wikiId + "/pages.json", params);
	}

	/**
	 * Reply (Body) to a forum thread. itemId is the thread id, possibly after a prefix and '_'
	 * ("prefix_threadId"). username, groupId and tenantId only go to the log.
	 */
	public boolean replyToForum(String userKey, String siteUrl, String username, String groupId, String itemId,
			String body, Long tenantId)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("TelligentRepliesUtility::replyToForum tenantId[%s] user[%s] groupId[%s] itemId[%s]", tenantId, username, groupId, itemId);
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("Body", body));
		return post(userKey, siteUrl, "api.ashx/v2/forums/threads/" + getId(itemId) + "/replies.json", params);
	}

	/**
	 * Comment (ContentId, Body) on a blog post, wiki page or status message. itemId is its content
	 * id, possibly after a prefix and '_'. The first argument is not used; username only goes to
	 * the log.
	 */
	public boolean replyToItem(String unused, String userKey, String siteUrl, String username, String itemId, String body)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("TelligentRepliesUtility::replyToItem user[%s] itemId[%s]", username, itemId);
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("ContentId", getId(itemId)));
		params.add(new BasicNameValuePair("Body", body));
		return post(userKey, siteUrl, "api.ashx/v2/comments.json", params);
	}

	/**
	 * The text after the last '_', or all of it.
	 */
	private static String getId(String itemId)
	{
		// Example: "grp_1234" gives "1234". With no '_', lastIndexOf returns -1 and the whole
		// string is kept. A null itemId throws here, outside post's catch, so the caller gets the
		// exception instead of false.
		return itemId.substring(itemId.lastIndexOf('_') + 1);
	}

	private static boolean post(String userKey, String siteUrl, String path, List<NameValuePair> params)
	{
		LoggerI log = Log5jImp.getInstance();
		// A new client per call. Shutting it down in finally releases its connections on every
		// path.
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			//make sure what we have ends with "/"
			if (!siteUrl.endsWith("/"))
				siteUrl = siteUrl + "/";

			String url = siteUrl + path;
			log.debug("TelligentRepliesUtility::post url: %s", url);

			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// The key goes only into the header and is never logged.
			httpRequest.addHeader("Rest-User-Token", userKey);

			HttpResponse response = client.execute(httpRequest);

			log.debug("TelligentRepliesUtility::post response: %s ", response.getStatusLine().toString());

			// Only 200 counts as success; every other status returns false.
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		}
		catch (Exception e)
		{
			log.exception(e, "EXCEPTION:: TelligentRepliesUtility::post");
			return false;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
