/*
 * Holds a cluster name and its weighted words, and turns the words into a JSON array of
 * text/weight objects, in list order.
 */
package org.renbelio.im;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class ClusterConversation {
	String cluserName;
	List<ClusterWord> listOfWords;

	/**
	 * Needs setListOfWords first; with no list set the iterator call throws NullPointerException.
	 */
	public JSONArray getCloud() {
		JSONArray lvCloud = new JSONArray();
		Iterator<ClusterWord> itr = listOfWords.iterator();
		while (itr.hasNext()) {
			ClusterWord lvElement = itr.next();
			lvCloud.put(lvElement.toJSON());
		}
		return lvCloud;
	}

	public String getCluserName() {
		return cluserName;
	}

	public void setCluserName(String cluserName) {
		this.cluserName = cluserName;
	}

	public void setListOfWords(List<ClusterWord> listOfWords) {
		this.listOfWords = listOfWords;
	}
}
