/*
 * Holds the settings of one dashboard placed on a virtual screen (its ids, position, refresh time
 * and a set of filter values) and writes them out as one flat JSON object. Numeric filters start
 * at -1 from the instance initializer and are replaced through setters. filterAttributes and
 * filterMedia are parsed from strings, and null or very short strings give defaults. The keys
 * toJSON writes use the same names updateVirtualScreens reads from each dashboard object, apart
 * from dashboardId, which that method does not read.
 */
package org.renbelio.im;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualScreenDashBoard {

	private Long dashboardId;
	private Long dashBoardTemplateId;
	
	private Long filterReportDateRangeStart;
	private Long  filterReportDateRangeEnd;
	
	private int filterDataIntervals;
	private Long filterGroupId;
	private Long filterProfileId;
	private Long filterClusterId;
	private Long filterDispositionId;
	private int filterInfluenceScore;
	private int filterSPAM;
	private int filterSentiment;
	private JSONArray filterAttributes;
	private JSONObject filterMedia;
	
	int position;
	
	/**
	 * -1 until setRefreshTime is called.
	 */
	private int refreshTime = -1;

	{
		// -1 marks a filter as not set. Values read from the database replace it, and a NULL
		// column read through getLong or getInt arrives as 0 rather than -1.
		filterReportDateRangeStart =  Long.valueOf(-1);
		filterReportDateRangeEnd = Long.valueOf(-1);
		filterDataIntervals = -1;
		filterGroupId = Long.valueOf(-1);
		filterProfileId = Long.valueOf(-1);
		filterClusterId = Long.valueOf(-1);
		filterDispositionId = Long.valueOf(-1);
		filterInfluenceScore = -1;
		filterSPAM = -1;		
		filterSentiment= -1;		
		filterAttributes=null;
		filterMedia=null;

		
	}
	/**
	 * A null field is left out of the result, because org.json's put removes the key for a null
	 * value; this covers dashboardId and dashBoardTemplateId when unset and the two parsed filters
	 * while still null. filterMedia is read directly, so the default that getFilterMedia supplies
	 * is not applied here. Returns null if any put throws.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("dashboardId", this.dashboardId);
			lvJSON.put("dashboardTemplateId", this.dashBoardTemplateId);
			lvJSON.put("position", this.position);
			lvJSON.put("refreshTime", this.refreshTime);
			lvJSON.put("filterReportDateRangeStart", this.filterReportDateRangeStart);
			lvJSON.put("filterReportDateRangeEnd", this.filterReportDateRangeEnd);
			lvJSON.put("filterDataIntervals", this.filterDataIntervals);
			lvJSON.put("filterGroupId", this.filterGroupId);
			lvJSON.put("filterProfileId", this.filterProfileId);
			lvJSON.put("filterClusterId", this.filterClusterId);
			lvJSON.put("filterDispositionId", this.filterDispositionId);
			lvJSON.put("filterInfluenceScore", this.filterInfluenceScore);
			lvJSON.put("filterSPAM", this.filterSPAM);
			lvJSON.put("filterSentiment", this.filterSentiment);
			lvJSON.put("filterAttributes", this.filterAttributes);
			lvJSON.put("filterMedia", this.filterMedia);
			
			return lvJSON;
		} catch (Exception e) {
			return null;
		}

	}
	public JSONArray getFilterAttributes() {
		return filterAttributes;
	}
	/**
	 * Null or strings shorter than 5 characters give an empty array, so "" and "[]" both end as
	 * []. A string that fails to parse leaves the field at its previous value, which is null on a
	 * new object.
	 */
	public void setFilterAttributes(String filterAttributes) {
		try {

			if (filterAttributes == null || filterAttributes.length() < 5  )
			{
				this.filterAttributes = new JSONArray();
			}
			else
			{
				this.filterAttributes = new JSONArray(filterAttributes);
			}
		}
		catch(JSONException e)
		{
			
		}
	}
	/**
	 * When the field is null, it is filled with a default in which social, email and chat are all
	 * 0, and that object is kept for later calls. If building the default fails, null is returned.
	 */
	public JSONObject getFilterMedia() 
	{
		try {
			if (this.filterMedia == null) {
				String defaultMedia = " { \"social\": 0, \"email\": 0, \"chat\": 0 }";
				this.filterMedia = new JSONObject(defaultMedia);
			}

			return this.filterMedia;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Uses the same length rule as setFilterAttributes, but a parse failure sets the field to null
	 * instead of keeping the old value. getFilterMedia later replaces that null with the default.
	 */
	public void setFilterMedia(String filterMedia) {
		try {
			if (filterMedia == null || filterMedia.length() < 5) {
				String defaultMedia = " { \"social\": 0, \"email\": 0, \"chat\": 0 }";
				this.filterMedia = new JSONObject(defaultMedia);
			} else {
				this.filterMedia = new JSONObject(filterMedia);
			}

		} catch (JSONException e) {
			this.filterMedia = null;
		}
	}
	
	public int getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}

	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public Long getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(Long dashboardId) {
		this.dashboardId = dashboardId;
	}

	public Long getDashBoardTemplateId() {
		return dashBoardTemplateId;
	}

	public void setDashBoardTemplateId(Long dashBoardTemplateId) {
		this.dashBoardTemplateId = dashBoardTemplateId;
	}
	public Long getFilterReportDateRangeStart() {
		return filterReportDateRangeStart;
	}

	public void setFilterReportDateRangeStart(Long filterReportDateRange) {
		this.filterReportDateRangeStart = filterReportDateRange;
	}

	public Long getFilterReportDateRangeEnd() {
		return filterReportDateRangeEnd;
	}

	public void setFilterReportDateRangeEnd(Long filterReportDateRange) {
		this.filterReportDateRangeEnd = filterReportDateRange;
	}

	public int getFilterDataIntervals() {
		return filterDataIntervals;
	}

	public void setFilterDataIntervals(int filterDataIntervals) {
		this.filterDataIntervals = filterDataIntervals;
	}

	public Long getFilterGroupId() {
		return filterGroupId;
	}

	public void setFilterGroupId(Long groupId) {
		this.filterGroupId = groupId;
	}

	public Long getFilterProfileId() {
		return filterProfileId;
	}

	public void setFilterProfileId(Long profile) {
		this.filterProfileId = profile;
	}

	public Long getFilterClusterId() {
		return filterClusterId;
	}

	public void setFilterClusterId(Long clusterId) {
		this.filterClusterId = clusterId;
	}

	public Long getFilterDispositionId() {
		return filterDispositionId;
	}

	public void setFilterDispositionId(Long filterDisposition) {
		this.filterDispositionId = filterDisposition;
	}

	public int getFilterInfluenceScore() {
		return filterInfluenceScore;
	}

	public void setFilterInfluenceScore(int influeneScore) {
		this.filterInfluenceScore = influeneScore;
	}

	public int getFilterSPAM() {
		return filterSPAM;
	}

	public void setFilterSPAM(int filterSPAM) {
		this.filterSPAM = filterSPAM;
	}

	public int getFilterSentiment() {
		return filterSentiment;
	}

	public void setFilterSentiment(int filterSentiment) {
		this.filterSentiment = filterSentiment;
	}

}
