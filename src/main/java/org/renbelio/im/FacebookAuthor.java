/*
 * Pairs a Facebook author id and name with a random UUID made per instance and a list of item ids
 * kept in insertion order, duplicates included.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class FacebookAuthor {

	
	List<String> mListOfItems;
	String id = UUID.randomUUID().toString();
	String facebookId;
	String name;
	
	public FacebookAuthor(String pFacebookId,String pName) {
		
		facebookId = pFacebookId;
		name = pName;
		mListOfItems = new LinkedList<String>();
		
	}
	
	public void addItem(String id) {
		mListOfItems.add(id);
	}
	
	public String getId() {
		return id;
	}
	
	public String getFacebookId() {
		return facebookId;
	}
	
	public String getName() {
		return name;
	}
	
}
