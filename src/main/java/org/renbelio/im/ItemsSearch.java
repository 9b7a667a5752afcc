/*
 * Pairs a list of items with a separate total count. The total is stored as given, not derived
 * from the list, so it can differ from the list's size.
 */
package org.renbelio.im;

import java.util.List;

public class ItemsSearch {
	List<com.sococare.data.Item> listOfItems;
	int total;
	
	
	public ItemsSearch(List<com.sococare.data.Item>listOfItems,int total){
		this.listOfItems = listOfItems;
		this.total = total;

	}

	public List<com.sococare.data.Item> getListOfItems() {
		return listOfItems;
	}

	public int getTotal() {
		return total;
	}

}
