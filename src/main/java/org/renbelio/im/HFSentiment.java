package org.renbelio.im;

/**
 * One row of the HFSentiment app's sentiments table: who gave the feedback (email, appid), the
 * mood and sentiment given, the action it refers to and when it was created.
 */
public class HFSentiment
{
	private String	email;
	private String	appId;
	/**
	 * mood and creationTime are 0 until set.
	 */
	private int		mood;
	private String	sentiment;
	private String	actionId;
	private long	creationTime;

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public void setMood(int mood)
	{
		this.mood = mood;
	}

	public void setSentiment(String sentiment)
	{
		this.sentiment = sentiment;
	}

	public void setActionId(String actionId)
	{
		this.actionId = actionId;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}
}
