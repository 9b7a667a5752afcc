package com.re.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The databases one ODBCAccess may connect to, by slot: 1 = primary, 2 = secondary.
 * ODBCAccess.ConnectToDataSource tries them in slot order.
 */
public class ODBCDataSource
{
	/**
	 * TreeMap iterates by ascending slot, which is the order connections are tried in; a slot
	 * given twice keeps the last.
	 */
	private final Map<Integer, DatabaseAccess> mDataSources = new TreeMap<Integer, DatabaseAccess>();

	public synchronized void createDataSource(DatabaseAccess databaseAccess, int slot)
	{
		mDataSources.put(slot, databaseAccess);
	}

	synchronized List<DatabaseAccess> getDataSources()
	{
		// This is a copy, so callers iterate without holding the lock.
		return new ArrayList<DatabaseAccess>(mDataSources.values());
	}
}
