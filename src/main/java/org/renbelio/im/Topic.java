package org.renbelio.im;

import org.json.JSONObject;

/**
 * A conversation topic (topics row: topicId, topicName, creationTime).
 */
public class Topic
{
	private String	topicId;
	/**
	 * Holds the topicName column, sent under the key "topic".
	 */
	private String	topic;
	private long	creationTime;

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	/**
	 * Uses the keys of the topic replies ("topicId", "topic"). Returns null if building the JSON
	 * fails.
	 */
	public JSONObject toJSON()
	{
		try
		{
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("topicId", topicId);
			lvJSON.put("topic", topic);
			// A null topicId or topic leaves its key out, as org.json drops null values.
			lvJSON.put("creationTime", creationTime);
			return lvJSON;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
