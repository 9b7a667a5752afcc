/*
 * Replays the merge-and-sort step on small Item lists, using contains to skip duplicates and
 * Collections.sort for the order.
 */
package com.sococare.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Agent.getItems merges "mine" and queue results without duplicates, then sorts them. */
class ItemTest
{
	static Item item(String id, String datePublished)
	{
		Item i = new Item();
		i.setId(id);
		i.setDatePublished(datePublished);
		return i;
	}

	static List<String> ids(List<Item> items)
	{
		List<String> ids = new ArrayList<String>();
		for (Item i : items)
			ids.add(i.getId());
		return ids;
	}

	@Test
	void mergedListHasNoDuplicatesAndFollowsLifoOrFifo()
	{
		List<Item> all = new ArrayList<Item>(List.of(item("a", "100"), item("b", "300")));
		// The second "b" is a new object, so the test relies on contains treating two items with
		// the same id and date as equal.
		for (Item i : List.of(item("b", "300"), item("c", "200")))
			if (!all.contains(i))
				all.add(i);
		Collections.sort(all);
		// In the default LIFO order the newest date comes first: 300, 200, 100.
		assertEquals(List.of("b", "c", "a"), ids(all));
		for (Item i : all)
			i.setLIFO(false);
		Collections.sort(all);
		// With LIFO off on every item, the order flips to oldest first: 100, 200, 300.
		assertEquals(List.of("a", "c", "b"), ids(all));
	}
}
