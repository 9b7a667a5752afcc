package org.renbelio.im;

import org.json.JSONObject;

/**
 * Home-page counters for outreached items, assigned items and average handle time, each as the
 * user's own value, the top value and the average; all default to 0.
 */
public class UserTotalsHomePage
{
	
	int myOutreached = 0 ;
	int topOutreached = 0 ;
	int avgOutreached = 0 ;
	
	int myAssigned = 0;
	int topAssigned = 0 ;
	int avgAssigned = 0 ;
	
	int myAvgHandleTime = 0 ;
	int topAvgHandleTime = 0 ;
	int avgAvgHandleTime = 0 ;
	
	/**
	 * @return the totals as JSON, or null on failure
	 */
	public JSONObject toJSON() {
		try {
			// Keys match the field names, so a renamed field must keep its key for readers of this
			// JSON.
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("myOutreached", this.myOutreached);
			lvJSON.put("topOutreached", this.topOutreached);
			lvJSON.put("avgOutreached", this.avgOutreached);
			lvJSON.put("myAssigned", this.myAssigned);
			lvJSON.put("topAssigned", this.topAssigned);
			lvJSON.put("avgAssigned", this.avgAssigned);
			lvJSON.put("myAvgHandleTime", this.myAvgHandleTime);
			lvJSON.put("topAvgHandleTime", this.topAvgHandleTime);
			lvJSON.put("avgAvgHandleTime", this.avgAvgHandleTime);
			return lvJSON;
		} catch (Exception e ) {
			// Any exception from put yields null rather than a partial object, so callers must
			// check for null.
			return null ;
		}
	}
	
	
	/**
	 * @return the myOutreached
	 */
	public int getMyOutreached()
	{
		return myOutreached;
	}
	/**
	 * @param myOutreached the myOutreached to set
	 */
	public void setMyOutreached(int myOutreached)
	{
		this.myOutreached = myOutreached;
	}
	/**
	 * @return the topOutreached
	 */
	public int getTopOutreached()
	{
		return topOutreached;
	}
	/**
	 * @param topOutreached the topOutreached to set
	 */
	public void setTopOutreached(int topOutreached)
	{
		this.topOutreached = topOutreached;
	}
	/**
	 * @return the avgOutreached
	 */
	public int getAvgOutreached()
	{
		return avgOutreached;
	}
	/**
	 * @param avgOutreached the avgOutreached to set
	 */
	public void setAvgOutreached(int avgOutreached)
	{
		this.avgOutreached = avgOutreached;
	}
	/**
	 * @return the myAssigned
	 */
	public int getMyAssigned()
	{
		return myAssigned;
	}
	/**
	 * @param myAssigned the myAssigned to set
	 */
	public void setMyAssigned(int myAssigned)
	{
		this.myAssigned = myAssigned;
	}
	/**
	 * @return the topAssigned
	 */
	public int getTopAssigned()
	{
		return topAssigned;
	}
	/**
	 * @param topAssigned the topAssigned to set
	 */
	public void setTopAssigned(int topAssigned)
	{
		this.topAssigned = topAssigned;
	}
	/**
	 * @return the avgAssigned
	 */
	public int getAvgAssigned()
	{
		return avgAssigned;
	}
	/**
	 * @param avgAssigned the avgAssigned to set
	 */
	public void setAvgAssigned(int avgAssigned)
	{
		this.avgAssigned = avgAssigned;
	}
	/**
	 * @return the myAvgHandleTime
	 */
	public int getMyAvgHandleTime()
	{
		return myAvgHandleTime;
	}
	/**
	 * @param myAvgHandleTime the myAvgHandleTime to set
	 */
	public void setMyAvgHandleTime(int myAvgHandleTime)
	{
		this.myAvgHandleTime = myAvgHandleTime;
	}
	/**
	 * @return the topAvgHandleTime
	 */
	public int getTopAvgHandleTime()
	{
		return topAvgHandleTime;
	}
	/**
	 * @param topAvgHandleTime the topAvgHandleTime to set
	 */
	public void setTopAvgHandleTime(int topAvgHandleTime)
	{
		this.topAvgHandleTime = topAvgHandleTime;
	}
	/**
	 * @return the avgAvgHandleTime
	 */
	public int getAvgAvgHandleTime()
	{
		return avgAvgHandleTime;
	}
	/**
	 * @param avgAvgHandleTime the avgAvgHandleTime to set
	 */
	public void setAvgAvgHandleTime(int avgAvgHandleTime)
	{
		this.avgAvgHandleTime = avgAvgHandleTime;
	}
}
