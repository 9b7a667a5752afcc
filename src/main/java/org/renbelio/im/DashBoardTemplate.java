/*
 * Describes one dashboard template: its display name, image, script file, the number of screen
 * positions it needs, a reload mode and a set of integer filter settings, and turns them into one
 * JSON object. Every filter defaults to 0 and reloadMode to 1.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class DashBoardTemplate {
	/**
	 * Boxed, so it may be null; toJSON then leaves out the "id" key, because org.json's put with a
	 * null value removes the key instead of storing null. The same holds for the three string
	 * fields.
	 */
	private Long id;
	private String displayName;
	/**
	 * Serialised under the name "positionsNeeded" instead of its field name.
	 */
	private int screenPositions;
	private String jsFileName;
	private String urlImage;
	private int filterReportDateRangeStart = 0;
	private int filterReportDateRangeEnd = 0;
	private int filterDataIntervals = 0;
	private int filterGroupId = 0;
	private int filterProfileId = 0;
	private int filterClusterId = 0;
	private int filterDispositionId = 0;
	private int filterInfluenceScore = 0;
	private int filterSPAM = 0;
	private int filterSentiment = 0;
	/**
	 * Starts at 1 while every filter starts at 0, so a template with nothing set serialises with
	 * reloadMode 1.
	 */
	private int reloadMode = 1;
	private int filterAttributes = 0;
	private int filterMedia = 0;
	
	/**
	 * Keys match the field names except screenPositions, which is written as positionsNeeded.
	 * Returns null if building the object throws.
	 */
	public JSONObject toJSON(){
		
		try{
			JSONObject lvJSON = new JSONObject();
			
			lvJSON.put("id", id);
			lvJSON.put("positionsNeeded", screenPositions);
			lvJSON.put("jsFileName", jsFileName);
			lvJSON.put("urlImage", urlImage);
			lvJSON.put("displayName", displayName);
			lvJSON.put("reloadMode", reloadMode);
			lvJSON.put("filterReportDateRangeStart", filterReportDateRangeStart);
			lvJSON.put("filterReportDateRangeEnd", filterReportDateRangeEnd);
			lvJSON.put("filterDataIntervals", filterDataIntervals);
			lvJSON.put("filterGroupId", filterGroupId);
			lvJSON.put("filterProfileId", filterProfileId);
			lvJSON.put("filterClusterId", filterClusterId);
			lvJSON.put("filterDispositionId", filterDispositionId);
			lvJSON.put("filterInfluenceScore", filterInfluenceScore);
			lvJSON.put("filterSPAM", filterSPAM);
			lvJSON.put("filterSentiment", filterSentiment);
			lvJSON.put("filterAttributes", filterAttributes);
			lvJSON.put("filterMedia", filterMedia);
			
			return lvJSON;
		}catch(Exception e){
			
		}
		
		return null;
		
	}
	
	/**
	 * Setters accept any int without a range check; what each filter value means is left to
	 * whatever reads the JSON.
	 */
	public int getFilterAttributes() {
		return filterAttributes;
	}

	public void setFilterAttributes(int filterAttributes) {
		this.filterAttributes = filterAttributes;
	}

	public int getReloadMode() {
		return reloadMode;
	}

	public void setReloadMode(int reloadMode) {
		this.reloadMode = reloadMode;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getUrlImage() {
		return urlImage;
	}
	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public int getFilterReportDateRangeStart() {
		return filterReportDateRangeStart;
	}

	public void setFilterReportDateRangeStart(int filterReportDateRangeStart) {
		this.filterReportDateRangeStart = filterReportDateRangeStart;
	}

	public int getFilterReportDateRangeEnd() {
		return filterReportDateRangeEnd;
	}

	public void setFilterReportDateRangeEnd(int filterReportDateRangeEnd) {
		this.filterReportDateRangeEnd = filterReportDateRangeEnd;
	}

	public int getFilterDataIntervals() {
		return filterDataIntervals;
	}

	public void setFilterDataIntervals(int filterDataIntervals) {
		this.filterDataIntervals = filterDataIntervals;
	}

	public int getFilterGroupId() {
		return filterGroupId;
	}

	public void setFilterGroupId(int filterGroupId) {
		this.filterGroupId = filterGroupId;
	}

	public int getFilterProfileId() {
		return filterProfileId;
	}

	public void setFilterProfileId(int filterProfileId) {
		this.filterProfileId = filterProfileId;
	}

	public int getFilterClusterId() {
		return filterClusterId;
	}

	public void setFilterClusterId(int filterClusterId) {
		this.filterClusterId = filterClusterId;
	}

	public int getFilterDispositionId() {
		return filterDispositionId;
	}

	public void setFilterDispositionId(int filterDispositionId) {
		this.filterDispositionId = filterDispositionId;
	}

	public int getFilterInfluenceScore() {
		return filterInfluenceScore;
	}

	public void setFilterInfluenceScore(int filterInfluenceScore) {
		this.filterInfluenceScore = filterInfluenceScore;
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

	/**
	 * The value that appears as positionsNeeded in toJSON output.
	 */
	public int getScreenPositions() {
		return screenPositions;
	}

	public void setScreenPositions(int screenPositions) {
		this.screenPositions = screenPositions;
	}

	public String getJsFileName() {
		return jsFileName;
	}

	public void setJsFileName(String jsFileName) {
		this.jsFileName = jsFileName;
	}

	/**
	 * Written by toJSON as filterMedia and stays 0 until set.
	 */
	public int getFilterMedia() {
		return filterMedia;
	}

	public void setFilterMedia(int filterMedia) {
		this.filterMedia = filterMedia;
	}
	
	
}
