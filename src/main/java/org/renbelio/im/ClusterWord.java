/*
 * Holds one weighted word of a cluster; the text and cluster name are stored with each
 * case-insensitive match of one word masked, and toJSON gives only text and weight.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class ClusterWord {
	String clusterName;
	String text;
	float weight;

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		try {
			// A null name throws inside the try and is swallowed, leaving the previous clusterName
			// in place.
			String lvCorrectString = clusterName.replaceAll("(?i)fuck", "***k");
			this.clusterName = lvCorrectString;
		} catch (Exception e) {
		}
	}

	public JSONObject toJSON() {
		try {
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("text", text);
			lvJSON.put("weight", weight);
			return lvJSON;
		} catch (Exception e) {
			// Any failure while building the object yields null rather than an exception.
			return null;
		}
	}

	public ClusterWord(String pText, float weight) {
		String lvCorrectString=pText;
		try {
			// A null pText throws here and is swallowed, so text stays null.
			lvCorrectString = pText.replaceAll("(?i)fuck", "***k");
		} catch (Exception e) {
		}
		this.text = lvCorrectString;
		this.weight = weight;
	}
}
