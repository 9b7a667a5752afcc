/*
 * Holds three metrics (outreach, assigned and AHT), each as a self, average and top float, and
 * turns them into one flat JSON object. Values arrive only through the setters. toJSON reads the
 * nine fields as they stand when it is called, so set every value before serializing. Each JSON
 * key is the field's own name.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class HomePageTotals {

	/**
	 * Every field starts at 0, whether or not it has an explicit initializer, so an unset metric
	 * serializes as 0 rather than being left out.
	 */
	private float selfOutreach   	=0;
	private float avgOutreach	  	=0;
	private float topOutreach   	=0;
	
	private float selfAssigned 	=0;
	private float avgAssigned   	=0;
	private float topAssigned 	=0;
	
	private float selfAHT;
	private float avgAHT;
	private float topAHT;
	
	public JSONObject toJSON() {
		// JSONObject.put rejects NaN and infinite numbers. A value such as 0f/0f in any of the
		// nine fields therefore makes the whole call return null instead of a partial object, and
		// callers must handle that null.
		try {
			JSONObject json = new JSONObject();
			json.put("selfOutreach", selfOutreach);
			json.put("avgOutreach", avgOutreach);
			json.put("topOutreach", topOutreach);
			json.put("selfAssigned", selfAssigned);
			json.put("avgAssigned", avgAssigned);
			json.put("topAssigned", topAssigned);
			json.put("selfAHT", selfAHT);
			json.put("avgAHT", avgAHT);
			json.put("topAHT", topAHT);
			
			return json;
		} catch (Exception e) {
			return null;
		}
	}
	
	public float getSelfOutreach() {
		return selfOutreach;
	}
	
	public void setSelfOutreach(float outreach) {
		this.selfOutreach = outreach;
	}
	
	public float getAvgOutreach() {
		return avgOutreach;
	}
	
	public void setAvgOutreach(float avgOutreach) {
		this.avgOutreach = avgOutreach;
	}
	
	public float getTopOutreach() {
		return topOutreach;
	}
	
	public void setTopOutreach(float topOutreach) {
		this.topOutreach = topOutreach;
	}
	
	public float getSelfAssigned() {
		return selfAssigned;
	}
	
	public void setSelfAssigned(float assigned) {
		this.selfAssigned = assigned;
	}
	
	public float getAvgAssigned() {
		return avgAssigned;
	}
	
	public void setAvgAssigned(float avgAssigned) {
		this.avgAssigned = avgAssigned;
	}
	
	public float getTopAssigned() {
		return topAssigned;
	}
	
	public void setTopAssigned(float topAssigned) {
		this.topAssigned = topAssigned;
	}
	
	public float getSelfAHT() {
		return selfAHT;
	}
	
	public void setSelfAHT(float selfAHT) {
		this.selfAHT = selfAHT;
	}
	
	public float getAvgAHT() {
		return avgAHT;
	}
	public void setAvgAHT(float avgAHT) {
		this.avgAHT = avgAHT;
	}
	
	public float getTopAHT() {
		return topAHT;
	}
	public void setTopAHT(float topAHT) {
		this.topAHT = topAHT;
	}
	

}
